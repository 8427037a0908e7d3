/*
 * Receives NDS protocol broadcasts that carry a JSON message, parses the message with Gson and
 * acts on its type and command. When settings are enabled, an incoming INFO request gets an
 * OUT/INFO reply, which is handed to ClientService. When settings are enabled, an incoming SYNC
 * compares the peer's sync data with a freshly built SyncData and zeroes the four sync times if
 * they differ. OUT messages are serialized again and rebroadcast inside the app through
 * LocalBroadcaster, and any failure is logged rather than thrown.
 */
package net.pelrevex.display4.receivers;

import config.Settings;

import sync.SyncData;
import sync.SyncDataFactory;

import model.Message;

import logging.AppLog;

import broadcast.LocalBroadcaster;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;

import net.pelrevex.display4.core.TheApp;
import net.pelrevex.display4.services.ClientService;
import net.pelrevex.display4.services.CommandTCP;
import net.pelrevex.display4.services.TypeTCP;

public final class NDSReceiver extends BroadcastReceiver {
    public static final Companion Companion = new Companion();

    // Sends the reply to the address and port carried by the received message.
    private void sendMessage(Context p0, Message message, Message message2) {
        String toIp = message.getToIp();

        // Both a non-empty address and a nonzero port are required, so a message with toPort 0
        // sends nothing and the reply is silently dropped.
        if ((toIp == null || toIp.length() == 0) || message.getToPort() == 0) {
            return;
        }

        Intent intent = new Intent(p0, ClientService.class);
        intent.setAction("net.pelrevex.display4.services.clientService.SEND_MESSAGE");

        // Only the reply is serialized, and the received message supplies nothing but the
        // destination.
        String toJson = new Gson().toJson(message2);

        intent.putExtra("message", toJson);
        intent.putExtra("to_ip", message.getToIp());
        intent.putExtra("to_port", message.getToPort());
        p0.startService(intent);
    }

    @Override
    public void onReceive(Context p0, Intent p1) {
        String stringExtra = p1.getStringExtra("message");
        AppLog.Companion.withTag("Broadcast").info("Broadcast :::: message received from protocol NDS ..< " + stringExtra + "> \n");

        try {
            Gson gson = new Gson();
            // Gson returns null when the extra is missing, so the getType call then throws and the
            // catch block logs the failure.
            Message serverMessage = (Message) gson.fromJson(stringExtra, Message.class);
            TypeTCP type = serverMessage.getType();
            switch (type) {
                case IN:

                    CommandTCP command = serverMessage.getCommand();
                    // REBOOT has no case here, so it reaches default and does nothing.
                    switch (command) {
                        case INFO:
                            if (Settings.isEnabled()) {
                                Message.Builder builder = new Message.Builder(TypeTCP.OUT, CommandTCP.INFO);
                                // The greeting names the received message's toIp, which is also
                                // the address the reply is sent to.
                                builder.setData("Hello " + serverMessage.getToIp() + " this is my information!");
                                sendMessage(p0, serverMessage, builder.build());
                            }
                            break;
                        case SYNC:
                            if (Settings.isEnabled()) {
                                SyncDataFactory syncDataFactory = new SyncDataFactory();

                                // A newly created SyncData is the reference that the peer's data
                                // is compared against.
                                SyncData create = syncDataFactory.create();

                                SyncData syncData2 = serverMessage.getSyncData();

                                // Reset sync times only when the peer reports different sync data.
                                if (syncData2 != null && !syncData2.equals(create)) {
                                    Settings.setSyncTimeA(0L);
                                    Settings.setSyncTimeB(0L);
                                    Settings.setSyncTimeC(0L);
                                    Settings.setSyncTimeD(0L);
                                }

                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case OUT:

                    // An OUT message is not answered and is only passed on to listeners within the
                    // app.
                    Intent intent = new Intent("net.pelrevex.display4.nds.MESSAGE_RECEIVED");
                    // Setting the package keeps this broadcast inside this app.
                    intent.setPackage(TheApp.instance.getContext().getPackageName());
                    intent.putExtra("message", new Gson().toJson(serverMessage));
                    LocalBroadcaster localBroadcaster = LocalBroadcaster.getInstance(p0);
                    localBroadcaster.sendBroadcast(intent);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // Catching Exception stops a malformed message or a null type or command from escaping
            // onReceive.
            AppLog.Companion.withTag("Broadcast").error("Broadcast NDS error " + e.getLocalizedMessage());
            AppLog.Companion.withTag("Broadcast").exception(e);
        }
    }

    public static final class Companion {

        private Companion() {

        }

    }


}
