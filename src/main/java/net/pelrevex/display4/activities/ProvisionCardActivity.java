/*
 * Shows the enrolment choice screen, which stays over the lock screen. The basic-install button
 * opens a warning dialog that either opens system Settings or records that provisioning was asked
 * and restarts into SetupWizActivity in a fresh task. The factory-reset button opens Settings
 * directly. On create the model provisioning check runs only while provisioning has not yet been
 * asked, and back is ignored.
 */
package net.pelrevex.display4.activities;

import app.network.DeviceUtils;
import app.device.DeviceConfig;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.provider.Settings;
import android.view.View;

import app.base.BaseActivity;

public class ProvisionCardActivity extends BaseActivity{

    /**
     * Takes a View so it can serve as a click handler; the dialog is its only effect until a
     * button is pressed.
     */
    public void onButtonllBasicInstall(View v) {

        // The dialog uses the red-background dialog style.
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this, net.pelrevex.display4.R.style.SCRedBackgroundDialog);
        builder.setTitle(net.pelrevex.display4.R.string.setup_enrolment_warning_title);
        builder.setMessage(getString(net.pelrevex.display4.R.string.setup_enrolment_skip_message));
        builder.setPositiveButton(getString(net.pelrevex.display4.R.string.setup_enrolment_factory_reset), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_SETTINGS);
                    // Uses request code 1021, the same one as the factory-reset button; any
                    // exception is printed, and the dialog then stays open.
                    ProvisionCardActivity.this.startActivityForResult(intent, 1021);
                    dialog.dismiss();
                }catch (Exception ex){ex.printStackTrace();}


            }
        });
        builder.setNegativeButton(getString(net.pelrevex.display4.R.string.setup_enrolment_basic_install), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Stored before leaving so later onCreate calls skip checkModelProvisioned.
                    DeviceConfig.setProvisionAsked(true);
                    Intent intent = new Intent(builder.getContext(), SetupWizActivity.class);
                    // NEW_TASK with CLEAR_TASK drops the current task, so back from the wizard
                    // cannot return to this screen.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    ProvisionCardActivity.this.startActivity(intent);
                    dialog.cancel();
                }catch (Exception ex){ex.printStackTrace();}


            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Goes to Settings straight away, with none of the dialog's warning, using the same request
     * code.
     */
    public void onButtonllFactoryReset(View v){


        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_SETTINGS);
            this.startActivityForResult(intent, 1021);
        }catch (Exception ex){ex.printStackTrace();}


    }


    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Hands the change to the base class, passing this class and false.
        handleConfigurationChange(newConfig, this, ProvisionCardActivity.class, false);
    }

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        setContentView(net.pelrevex.display4.R.layout.activity_provision_card);
        setupRootView(findViewById(net.pelrevex.display4.R.id.root_view));
        applySystemBarStyle(true);


        // Keeps the screen visible over the lock screen and asks for the keyguard to be dismissed.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        // Once the flag is set by the basic-install choice, the check is no longer made.
        if (!DeviceConfig.getProvisionAsked()) {
            DeviceUtils.ProvisionHelper.checkModelProvisioned();
        }

    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

    }

    @Override
    protected void onResume()
    {
        super.onResume();

    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }



    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen
    }





}
