/*
 * Screen for agreeing to terms. On resume it either hands control to MainActivity, when one of two
 * listed packages is installed, or shows a background-location prompt; every outcome of that
 * prompt ends in acceptTerms. The buttons call termsAgree, termsClose or termsDisagree. Alongside
 * this, the class holds a Bluetooth LE client. renderDitheredFrame turns two bundled 400x300
 * images into a frame with 2 bits per pixel, and a Runnable built in onCreate holds a polling loop
 * that steps through connect, service discovery, MTU, the System ID read, a two-phase MD5
 * challenge and a chunked upload. The loop and gattCallback share the volatile state field: the
 * loop issues one GATT request and parks in a waiting state, and the callback moves state on, or
 * to STATE_ERROR, when the result arrives.
 */
package net.pelrevex.display4.activities;

import app.network.DeviceUtils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Random;
import java.util.UUID;

import app.device.DeviceConfig;
import app.base.BaseActivity;
import net.pelrevex.display4.R;
import net.pelrevex.display4.core.TheApp;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import timber.log.Timber;

/**
 * Silences lint's missing-permission warning for every Bluetooth call made in this class.
 */
@SuppressLint("MissingPermission")
public class TermsActivity extends BaseActivity {

    /**
     * Request code passed with every permission request here; onRequestPermissionsResult only
     * reacts to results that carry it.
     */
    private static final int SETUP_BACKGROUND_LOCATION_REQUEST_CODE = 1020;

    /**
     * Size of one upload packet: a 3-byte header (type byte plus big-endian offset) followed by up
     * to 57 frame bytes.
     */
    final int PACKET_SIZE = 60;

    final byte DATA_TYPE_AUTH      = 1;
    final byte DATA_TYPE_RESERVED2 = 2;
    final byte DATA_TYPE_RESERVED4 = 4;

    final byte AUTH_RESERVED0 = 0; // 0x0000
    final byte AUTH_RESERVED1 = 1; // 0x0001
    final byte AUTH_RESERVED2 = 2; // 0x0002
    final byte AUTH_RESERVED3 = 3; // 0x0003


    /**
     * Values of byte 1 in the device's auth replies: 1 carries the device challenge and digest, 2
     * the device's acceptance; verifyDeviceAuth also puts 2 into its answer packet.
     */
    final byte AUTH_PHASE1_APP = 1;
    final byte AUTH_PHASE2_DEV = 2;

    final byte RAW_WRITE_TYPE_FLAG_8 = 8;

    /**
     * Two bytes mixed into both MD5 inputs of the authentication exchange, right after the six
     * System ID bytes; changing them changes both digests.
     */
    private static final byte[] pinKey = new byte[]{(byte) 0x00, (byte) 0x00};

    /**
     * Shifted into the high nibble of every chunk header byte, so headers read 0x40 to 0x43 for
     * packet types 0 to 3.
     */
    final byte DATA_END_FLAG_4 = 4;
    final byte DATA_END_FLAG_0 = 0;

    /**
     * Response codes read from bytes 5 and 6 of a data-type-4 reply. This one asks for the chunk
     * at the reported index; DEV_ERR_ACK_DATA_DOWN_CMP ends the session normally; the screen-size
     * and length codes below end it in STATE_ERROR.
     */
    private static final byte APP_ERR_WAIT_NEXT_DATA = 0x04;
    private static final byte DEV_ERR_ACK_DATA_DOWN_CMP = 0x00; /**< update finished */
    final int DEV_ERR_ACK_OTHER_ERR = 0x0103;

    final int DEV_ERR_ACK_SCREEN_SIZE_ERR = 0x0121; /**< screen size mismatch */
    final int DEV_ERR_ACK_DATA_LEN_ERR = 0x0122; /**< data length error */


    /**
     * Steps of the upload session. The polling loop issues a request on some values and idles on
     * others until gattCallback replaces them, and STATE_TERMINATE ends the loop.
     */
    enum ESL_STATES {
        STATE_INITIALIZE, STATE_CONNECTING, STATE_CONNECTED, STATE_SERVICES_DISCOVERING, STATE_SERVICES_DISCOVERED, STATE_MTU_REQUESTING, STATE_MTU_REQUESTED, STATE_SYS_ID_READING, STATE_SYS_ID_READ, STATE_NOTIF_REQUESTING, STATE_NOTIF_REQUESTED, STATE_AUTH_INITIATING, STATE_AUTH_INITIATED,STATE_AUTH_POOL, STATE_AUTH2_INITIATING, STATE_AUTH2_INITIATED, STATE_DOWNLOAD_INITIATING, STATE_DOWNLOAD_INITIATED, STATE_DOWNLOAD_POOL,  STATE_CLOSE, STATE_TERMINATE, STATE_ERROR
    };

    private AlertDialog backgroundLocationDialog;
    /**
     * Current step, written both by the polling loop and by gattCallback on a Bluetooth callback
     * thread; volatile makes each write visible to the other side.
     */
    private volatile ESL_STATES state;
    /**
     * Packed frame from renderDitheredFrame; every upload chunk is a slice of it addressed by byte
     * offset.
     */
    private volatile byte[] frameData;
    /**
     * False until the first chunk is queued; after that, a phase-2 auth reply leads to polling
     * instead of restarting the upload at offset 0.
     */
    private volatile boolean downloading;
    /**
     * Offset of the most recently queued chunk; reset to 0 at connect and updated only when a
     * write is accepted.
     */
    private volatile int downloadOffset;
    /**
     * Six bytes read from the System ID characteristic; both MD5 inputs start with them, so this
     * must be set before any auth reply is verified.
     */
    private volatile byte[] sysId;
    /**
     * Four random bytes written by sendNonce and hashed again by verifyDeviceAuth; a new nonce
     * between those two calls would make the digests differ.
     */
    private volatile byte[] nonce = new byte[4];
    /**
     * Connection opened in STATE_INITIALIZE; closed by the CLOSE/ERROR branch, by the loop's
     * exception handler and in onDestroy.
     */
    private BluetoothGatt gatt;

    final int[] dataTypeLenListM2 = new int[] {4736, 9472, 15000, 30000, 2756, 5512};

    /**
     * Service holding the command characteristic, which the app writes, and the response
     * characteristic, which the loop reads back after each step.
     */
    final UUID ESL_SVC_UUID = parseUuid("0000fea0-0000-1000-8000-00805f9b34fb");
    final UUID ESL_RSP_UUID = parseUuid("0000fea2-0000-1000-8000-00805f9b34fb");
    final UUID CLIENT_CONFIG = parseUuid("00002902-0000-1000-8000-00805f9b34fb");
    final UUID ESL_CMD_UUID = parseUuid("0000fea1-0000-1000-8000-00805f9b34fb");

    /**
     * Standard Device Information service and its System ID characteristic, read once after the
     * MTU exchange.
     */
    final UUID DEVINFO_SVC_UUID = parseUuid("0000180a-0000-1000-8000-00805f9b34fb");
    final UUID SYS_ID_UUID = parseUuid("00002a23-0000-1000-8000-00805f9b34fb");
    /**
     * Eight bytes (the ASCII characters of this string) appended to both MD5 inputs, which makes
     * each input 20 bytes: 6 ID + 2 key + 4 challenge + 8 padding.
     */
    private final byte[] padding = "00000000".getBytes();

    private final String image = "02000000143A9814FF00F0FCF83F7FFE1F07E0C00F03E7E101F3808FzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGRHPzGrGJbHMzGqGQbHSzGqGcHWzGpGJdHMzGoGIdHOzGoGRdHPzGoGYdHTzGnGNfHzGnGJfHMzGmGIfHOzGmGQfHSsGEELrGRfHPpGCFaGCEcGUGNlGYfHTsGDCaGF9GC7G9FMkGgHWsGDCaGF9G87G9FMjGNhHnGQ70CE0CL98307030MA7TPMjGJcHNcHMmGE331CCF9DFBCU3399G27199FLjGKbHLGKbHLmGU93CDFBCFBCEFB399N673C9FBFjGIaHWbGbHOmGU93C9ISBCCF9399NU3C9FLjGIaHPbGRaHOmGU93C9XGBCEFB399JT3C9FLjGQaHObGIaHSmGU93CDFBG9CEFB399GU3C9FLjGRaHLbGJaHPmGU33CCF9G9CU339DGU39DFMjGRaHcGNaHPmGQ73CE0CODCI739CMUTC7MjGYHWdGYHTmGUcGCFdGLNMjGaHPdGRHWmGUcGEFdGLNkGaHSdGQHWmGUiGLkGNaHOdGIaHzGjGNaHLdGKaHzGjGJaHLdGJaHMzGiGJaHMdGJaHMzGiGKaHeGNaHLzGiGKaHeGNaHLzGiGKHWfGaHLzGiGIHTfGYHOzGiGIHTfGYHOzGiGIHPfGRHOpGB9rGQHPfGRHSmGFDaGB7GFBIGBBmGQHSfGQHSpG77GFBNGBBmGQHSfGQHSlGQC5C7O721C39NC19DmGQHSfGIHSlGEEDDBEEF76EDDBF9DDBDmGRHOfGIHPlGEF5D3ES74EDDBNDEBDmGRHOfGIHPlGEEDDBEG76EDDBNDDBDmGRHOfGIHPlGEEDDBEG76EDDBNDDBFmGRHLfGIHPlGVDDC7O771DDCIC3CBmGRHLfGIHPlGEFbGBFbGDFFBmGRHLfGKHPlGEFfGDFnGRHLfGKHPlGEFfGDFnGRHLfGKHPzGiGRHLfGKHTzGiGRHLfGKHTzGiGRHLfGKHTzGiGRHLfGKHTzGiGRHLfGKHPzGiGRHLfGKHPzGiGRHLfGKHPzGiGRHLfGIHPzGiGRHOfGIHPzGiGRHOfGIHPzGiGRHOfGIHPoGBFsGQHSfGIHSoGBFFBF7EFpGQHSfGQHSlGCA5BAFAA5BF16DpGQHSfGQHSlGDED7S9ADBEBADpGQHPfGRHSlGDED77DDADBFBEDpGIHPfGRHSlGE2FBBFA6DBC86FpGIHTfGYHOlGDFGNaGFBqGIHTfGYHOzGiGIHWfGaHLzGiGKaHfGaHLzGiGKaHeGNaHLzGiGJaHMdGJaHMzGiGJaHMdGKaHMzGiGNaHLdGIaHzGjGNaHOdGQaHzGkGaHSdGRHWzGkGaHPdGYHWzGkGYHTdGaHTzGkGYaHcGNaHTzGkGRaHMbGJaHPzGkGQaHObGIaHSzGkGIaHSbGRaHSzGkGIaHWbGbHOzGkGKbHLGJbHLzGkGJbHWGcHMmGF7BFNuGNhHzGmGgHWzGmGYfHTzGmGRfHPzGmGQfHSzGmGIfHOzGmGJfHLzGmGNfHzGoGeHWzGoGRdHPzGoGIdHOzGoGJdHMzGpGcHWzGqGRbHPzGqGJbHLzGrGYHTzGtGFDzGoGKTzGtGQWzGtGaRhGKzGjGC3FDhGIzGjG87iGIzGjG87iGKzGjG87aGJGCFGJaGXIzGjG87GK60OWGRSF1RYPzGiGC3GK400CHGHPIaYTzGiGRGKPH70MS83I1DYPzGiGQLKOYKMLC3ILIzGjGIPKL83JMGE3IMIzGjGJTKMC3JLGVIMIzGkGHKMC3JLGVIGIzGkGQKMC3JLQTIGIzGkGI78MC3JLYWIGIzGkGK78MC3JLHTIGIzGkGJ78MC3J3ESE3IGIzGkGJ78MC3J3EOE3IGIzGkGK78MC3J3EOVIGIzGjGBFK78MC3J3EOC3IGIzGjGSQKMC3J3ES83IGKMzGiGYWKMC3JLHTIGKTzGiGYTKMC3JLH21IGJTzGiGISdGRbGNPzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGdGKzHmHLfGKzHmHLfGKzHmHLfGKzHmHLfGKzHmHLzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGtGNzHdHOzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGuGSzGoGXcG9ESdGFBbGLzGeGE3cG9CMdGC1bGBFzGeGXcG3CcGZGSaGZ9FzGjG3CcGZNLaGZDFzGjG7CcGZJMaGZCFzGbGJ81F233I3ESN701EPE41EWJGE40EWCFzGbGJHI33QBCUN701CTQZWKC7Q87WCFzGbGJ7C71XC7F9XN7CF9F1E3C7ZF9TaE3ZEFzGbGaJ73XCFaXN7CF1F9aUZK71UE3ZEFzGbGJN73X9FXF1N7CXKaUZaKUXZUzGbGJN73X9FIWNJXKaUZF9JUXZEFzGbGJN73X9FXGN7CXKaUZF9JUXZUzGbGJN73X9FXGN7CXKaUZF9JUXZEFzGbGaJ73XZF1GN7CF1F9aUZaKUE3ZCFzGbGJ7CaXC7F9GN7CF9F1aUZJF9E3UZCFzGbGJHaXQ3CTG7CJTaUC3JWQPC3CFzGbGJ81aXI3ETG3CNPaUC1GPE4SC1DFzGbGJfGLfGUaG9FzGbGJfG9FfGUaG9FzGbGJfG9FfGUaGLzGbGJnGUzGeGJnGUzGzGzGzGzGzGzGzGzGzGzGzGjGBFzGuGOzGuGOzGuGOzGuGOGNWaGRLGKSbGE3aGYMGQLzGGTGKHMGHSGRTbG81GNHOGHPzGKHMQHLNHPGYWaGNWGKHSNHTzGQHLRHOJSTGTRaGKWGIHPNHWzGR20MVJSKLC1NSIMGIWGKMTNLRzGC1NMUNSKMC1NOIMGI61GF9G83aGQzG83cGPIMVJOKMGF9VbGC1aGQzG87cGPIGQJLKLaGVbGC1aGIzG87cG87IGQJLKLaGVbGVaGIzG87cG87IMVJOKMaGVbGVaGQzG83cG87KMC1NOIMaGVbGVaGVzG81cGPKL83NSQbGVbGC1aGC1zGRMbGPJSPGTC1bGVbGC1aGTzGQObGSNHSGYTbGVbGC3GRSzGIPaGNSGHOGRPbGVbG83GROzGKWaGJOGHSGRTbGVbGPGRPzGNHaGJLNHPGYWbGVbGSGNTzGGRMGKLKOTNPRbGVaGNSaGC1zGGILGIMIMC1JOIMaGVaGJOaGQzGGKLGQGIGQJLKLaGVaGKLaGIMzGJOGC1GQGQKLKLaGVaGIMaGIMzGJOG83GVGI78MJOaGVaGQbGKMzGJOGPGVGI78MJOaGVaGC1bGKMzGNONSGVGI78MJOaGVaG83bGKMzGJOJOGVGI78MJOaGVaGPbGIMzGJLKLGQGIKLJLaGVGNSbGIMyG9FKLIMGQGQKLKLZGVGJObGQMyG87QMQaGIMQJOKLPGVGKLGFDGRzGYHGRHTIL81JSQMPGVGIaHJL81zGYWGYHTKHTNaHNTGVGQaHKHTzGQPGYHTJHPGHWGPGVGQaHKHPzGGOGYHTGHOGRPGPGVGQaHGHOzGGOdGF1aGJMGDFfGF1zGaGOzGuGOzGuGOzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGzGG";


    /**
     * Queues one upload packet that starts at frame byte off and records off in downloadOffset
     * when the write is accepted. Returns what writeCharacteristic returned, or true without
     * writing when off lies past the end. The device drives the sequence: each wait-for-next-data
     * reply carries the next offset, which onCharacteristicRead passes back here.
     */
    private boolean writeDataChunk(int off) {
        Log.e("GATT", "startDownloadData " + off);
        int type;
        int size = 0;
        int offset = 1;

        final byte[] data = new byte[PACKET_SIZE];

        // An offset beyond the frame counts as success with nothing sent. An offset equal to the
        // length passes this check and, for frames of 57 bytes or more, yields a type-2 packet
        // with a 3-byte header and no payload.
        if (off > frameData.length) {
            return true;
        }

        // Packet type: 3 single, 0 first, 1 middle, 2 last
        if (frameData.length < (PACKET_SIZE - 3)) {
            // A frame shorter than one payload is sent whole as a single type-3 packet, whatever
            // off is.
            type = 3;
            size = frameData.length;
        } else if (off == 0) {
            type = 0;
            size = PACKET_SIZE - 3;
        } else if (off + (PACKET_SIZE - 3) < frameData.length) {
            type = 1;
            size = PACKET_SIZE - 3;
        } else if (off + (PACKET_SIZE - 3) >= frameData.length) {
            type = 2;
            size = frameData.length - off;
        } else {
            type = 0;
            size = PACKET_SIZE - 3;
        }

        // The header byte is the type plus DATA_END_FLAG_4 in the high nibble, so a last packet
        // starts with 2 + 0x40 = 0x42. Bytes 1 and 2 hold off big-endian, so off 171 becomes 0x00
        // 0xAB, and offsets above 65535 keep only their low 16 bits.
        data[0] = (byte) (type + (DATA_END_FLAG_4 << 4));
        data[offset] = (byte) (off >> 8);
        offset++;
        data[offset] = (byte) (off & 0xff);

        // The payload starts after the 3 header bytes; a middle packet fills the buffer completely
        // (3 + 57 = 60).
        offset = 3;
        for (int i = 0; i < size; i++) {
            data[i + offset] = frameData[i + off];
        }

        BluetoothGattCharacteristic characteristic = this.gatt.getService(ESL_SVC_UUID).getCharacteristic(ESL_CMD_UUID);
        // Only the header plus payload is sent, so a 29-byte tail goes out as a 32-byte write
        // rather than the whole 60-byte buffer.
        final byte[] value = Arrays.copyOfRange(data, 0, 3 + size);
        characteristic.setValue(value);
        final int p = characteristic.getProperties();
        // Uses write-without-response when the characteristic offers it or offers no acknowledged
        // write; only a characteristic with WRITE and without WRITE_NO_RESPONSE gets acknowledged
        // writes.
        characteristic.setWriteType(((p & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0 || (p & BluetoothGattCharacteristic.PROPERTY_WRITE) <= 0 ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT));
        // A false return, for instance while another GATT operation is still outstanding, leaves
        // downloadOffset unchanged, and every caller then moves to STATE_ERROR.
        boolean ret = this.gatt.writeCharacteristic(characteristic);

        if (ret) {
            Log.e("GATT", "writeCharacteristic UUID:" + characteristic.getUuid().toString() + " len:" + value.length);
            this.downloadOffset = off;
        }

        return ret;
    }

    /**
     * Checks the device's phase-1 reply and, when it matches, writes the phase-2 answer. phase1 is
     * the reply without its two header bytes: its first 4 bytes are a device challenge, and the
     * rest must equal MD5(sysId, pinKey, nonce, padding). The answer is MD5(sysId, pinKey,
     * challenge, padding), sent as an 18-byte packet. Returns false on a short reply, a mismatch,
     * a refused write or any exception.
     */
    private boolean verifyDeviceAuth(byte[] phase1) {
        try {
            int offset = phase1.length;
            final byte[] pk = pinKey;
            final ByteArrayOutputStream bosAuth = new ByteArrayOutputStream();
            final ByteArrayOutputStream bosTemp = new ByteArrayOutputStream();
            DataOutputStream dos;

            // Fewer than 20 bytes cannot hold the 4-byte challenge and the 16-byte digest.
            if (offset < 20) {
                return false;
            }

            dos = new DataOutputStream(bosAuth);
            dos.write(sysId, 0, 6);
            dos.write(pk, 0, 2);
            dos.write(nonce);
            dos.write(padding);
            final MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(bosAuth.toByteArray());
            final byte[] checksum1 = md5.digest();

            // checksum2 takes everything after the challenge. A reply longer than 20 bytes gives
            // more than 16 bytes, which never equals the 16-byte digest, so only exactly 20 bytes
            // can pass.
            final byte[] checksum2 = Arrays.copyOfRange(phase1, 4, offset);

            // Verifica checksum
            if (!Arrays.equals(checksum1, checksum2)) {
                return false;
            }

            // The second input mirrors the first, with the device's 4-byte challenge in place of
            // the app's nonce.
            dos = new DataOutputStream(bosTemp);
            dos.write(sysId, 0, 6);
            dos.write(pk, 0, 2);
            dos.write(phase1, 0, 4);
            dos.write(padding);
            md5.reset();
            md5.update(bosTemp.toByteArray());
            final byte[] hash = md5.digest();

            // Phase-2 packet layout: byte 0 is 19 (3 + 16), byte 1 is AUTH_PHASE2_DEV, and bytes 2
            // to 17 are the digest.
            byte[] auth_value = new byte[18];
            auth_value[0] = (byte) (3 + 16);
            auth_value[1] = (byte) AUTH_PHASE2_DEV;

            for (int x = 0; x < 16; x++) {
                auth_value[x+2] = hash[x];
            }


            BluetoothGattCharacteristic characteristic = this.gatt.getService(ESL_SVC_UUID).getCharacteristic(ESL_CMD_UUID);
            characteristic.setValue(auth_value);
            // Acknowledged write, whatever properties the characteristic has.
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            boolean ret = this.gatt.writeCharacteristic(characteristic);
            if (ret) {
                Log.e("GATT", "writeCharacteristic UUID:" + characteristic.getUuid().toString());
            }

            return ret;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Fills nonce with four bytes from SecureRandom and writes the 6-byte phase-1 command [19,
     * DATA_TYPE_AUTH, nonce0..3] to the command characteristic; returns whether the write was
     * queued. The nonce stays in the field for verifyDeviceAuth, so this must run before the
     * device's phase-1 reply is checked.
     */
    private boolean sendNonce(BluetoothGatt gatt) {
        final Random rnd = new SecureRandom();
        // The remainder can be negative, but the byte cast keeps the low 8 bits, and subtracting
        // multiples of 256 never changes those, so each byte can take all 256 values.
        nonce[0] = (byte) (rnd.nextInt() % 256);
        nonce[1] = (byte) (rnd.nextInt() % 256);
        nonce[2] = (byte) (rnd.nextInt() % 256);
        nonce[3] = (byte) (rnd.nextInt() % 256);

        byte[] cmd = new byte[6];
        cmd[0] = (byte) (3 + 16);
        cmd[1] = (byte) DATA_TYPE_AUTH;
        cmd[2] = nonce[0];
        cmd[3] = nonce[1];
        cmd[4] = nonce[2];
        cmd[5] = nonce[3];

        BluetoothGattCharacteristic characteristic = gatt.getService(ESL_SVC_UUID).getCharacteristic(ESL_CMD_UUID);
        characteristic.setValue(cmd);
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        boolean ret = gatt.writeCharacteristic(characteristic);

        if (ret) {
            Log.e("GATT", "writeCharacteristic UUID:" + characteristic.getUuid().toString());
        }

        return ret;
    }

    /**
     * Builds the frame from two bundled 400x300 images: the first gives black/white brightness,
     * the second marks red pixels. Each layer is error-diffused to 0 or 1, then packed at 2 bits
     * per pixel into 30000 bytes, and that buffer goes through resolveBytes(10, ...), whose bytes
     * are returned. Any exception, such as a missing asset or a bitmap smaller than 400x300,
     * returns null.
     */
    private byte[] renderDitheredFrame() {
        try {
            float luma;
            float[][] red;
            float[][] image;
            int elb;
            int width=400;
            int height=300;
            // Threshold for both layers; a value at or above 0.5 counts as on.
            float limit=0.5f;

            Bitmap bitmapB, bitmapR;
            AssetManager assetManager=getAssets();
            InputStream streamB = assetManager.open("ESL400x300FreedomRED3.1.png");
            bitmapB = BitmapFactory.decodeStream(streamB);
            streamB.close();
            InputStream streamR = assetManager.open("ESL400x300FreedomRED3.2.png");
            bitmapR = BitmapFactory.decodeStream(streamR);
            streamR.close();


            // Both arrays are indexed [x][y], column first, so image[x] is one column of 300
            // values.
            red = new float[width][height];
            image = new float[width][height];

            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int pixel = bitmapB.getPixel(x, y);
                    float rr = Color.red(pixel);
                    float gg = Color.green(pixel);
                    float bb = Color.blue(pixel);

                    pixel = bitmapR.getPixel(x, y);
                    float rrr = Color.red(pixel);
                    float ggg = Color.green(pixel);
                    float bbb = Color.blue(pixel);

                    // Red channel
                    luma = (rrr > 0 && ggg == 0 && bbb == 0) ? (rrr / 255) : 0;
                    // Only pure red (green and blue both 0, red above 0) enters the red layer,
                    // scaled to 0..1; for example (128, 0, 0) gives about 0.502, while (255, 10,
                    // 0) gives 0.
                    red[x][y] = luma;

                    // Set image luma
                    luma = (rr + gg + bb) / 765;
                    // Brightness is the channel mean over 0..1: (255, 255, 255) gives 1.0, and
                    // (255, 0, 0) gives 255 / 765, about 0.333, so pure red reads as dark in this
                    // layer.
                    image[x][y] = luma;
                }
            }

            // The pixels now live in the float arrays, so both bitmaps can be freed before
            // dithering.
            bitmapB.recycle();
            bitmapR.recycle();

            int y, x;
            // Floyd–Steinberg error diffusion over both layers, row by row from left to right.
            // Each value is snapped to 0 or 1, and the rounding error goes 7/16 to the right, 3/16
            // below-left, 5/16 below and 1/16 below-right. Column 0, column 399 and the last row
            // are skipped so the neighbours stay in range; those pixels meet only the plain
            // threshold when packed.
            for (y = 0; y < height - 1; ++y) {
                for (x = 1; x < width - 1; ++x) {
                    float[] aImage = image[x];
                    float[] aRed = red[x];

                    float guess = aImage[y];
                    // Example: 0.6 snaps to 1 with error -0.4, so the right neighbour loses 0.175
                    // and the pixel below loses 0.125.
                    float error = guess - (guess >= limit ? 1 : 0);
                    aImage[y] = guess >= limit ? 1 : 0;

                    image[x+1][y] += ((7.0f/16.0f) * error);
                    aImage[y+1] += ((5.0f/16.0f) * error);

                    image[x-1][y+1] += ((3.0f/16.0f) * error);
                    image[x+1][y+1] += ((1.0f/16.0f) * error);

                    guess = aRed[y];
                    error = guess - (guess >= limit ? 1 : 0);
                    aRed[y] = guess >= limit ? 1 : 0;

                    red[x+1][y] += ((7.0f/16.0f) * error);
                    aRed[y+1] +=  ((5.0f/16.0f) * error);

                    red[x-1][y+1] += ((3.0f/16.0f) * error);
                    red[x+1][y+1] += ((1.0f/16.0f) * error);

                }
            }

            int z;
            // Four 2-bit pixels per byte: 400 * 300 / 4 = 30000 bytes, 100 per row.
            byte[] frameData = new byte[(width * height) / 4];

            for (y = 0, elb = 0; y < height; ++y) {
                // Each pass packs eight pixels into two bytes; 400 is a multiple of 8, so x + 7
                // never leaves the row.
                for (x = 0; x < width; x+=8){
                    for (z = 0; z<8; z++){
                        // A red pixel over a dark brightness pixel is dropped, so red only
                        // survives where the first image is bright.
                        if (red[x + z][y] >= limit && image[x + z][y] < limit) {
                            red[x + z][y] = 0;
                        }
                    }

                    // The codes are 2 for red, 1 for bright and 0 for dark, with the leftmost
                    // pixel in the top two bits; red, bright, dark, bright packs to 10 01 00 01 =
                    // 0x91.
                    frameData[elb] = (byte) ((((red[x][y] >= limit) ? 2 : ((image[x][y] >= limit) ? 1 : 0)) << 6) |
                                    (((red[x + 1][y] >= limit) ? 2 : ((image[x + 1][y] >= limit) ? 1 : 0)) << 4) |
                                    (((red[x + 2][y] >= limit) ? 2 : ((image[x + 2][y] >= limit) ? 1 : 0)) << 2) |
                                    (((red[x + 3][y] >= limit) ? 2 : ((image[x + 3][y] >= limit) ? 1 : 0))));
                    elb++;

                    frameData[elb] = (byte) ((((red[x + 4][y] >= limit) ? 2 : ((image[x + 4][y] >= limit) ? 1 : 0)) << 6) |
                                    (((red[x + 5][y] >= limit) ? 2 : ((image[x + 5][y] >= limit) ? 1 : 0)) << 4) |
                                    (((red[x + 6][y] >= limit) ? 2 : ((image[x + 6][y] >= limit) ? 1 : 0)) << 2) |
                                    (((red[x + 7][y] >= limit) ? 2 : ((image[x + 7][y] >= limit) ? 1 : 0))));
                    elb++;
                }
            }

            return TheApp.getInstance2().resolveBytes(10, frameData).getBytes();

        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Static accessors taking the activity explicitly; gattCallback and the polling loop reach the
     * fields and private methods through them.
     */
    static boolean isDownloading(TermsActivity ac) {
        return ac.downloading;
    }
    
    static BluetoothGatt getGatt(TermsActivity ac) {
        return ac.gatt;
    }
    
    static ESL_STATES getState(TermsActivity ac) {
        return ac.state;
    }

    static void setFrameData(TermsActivity ac, byte[] value) {
        ac.frameData = value;
    }

    static void setDownloadOffset(TermsActivity ac, int value) {
        ac.downloadOffset = value;
    }

    static void setDownloading(TermsActivity ac, boolean value) {
        ac.downloading = value;
    }

    static void setGatt(TermsActivity ac, BluetoothGatt value) {
        ac.gatt = value;
    }

    static void setSystemId(TermsActivity ac, byte[] value) {
        ac.sysId = value;
    }

    static void setState(TermsActivity ac, ESL_STATES value) {
        ac.state = value;
    }

    /**
     * Called from onCharacteristicRead on the callback thread, where the phase-2 write is also
     * issued.
     */
    static boolean checkDeviceAuth(TermsActivity ac, byte[] bytes) {
        return ac.verifyDeviceAuth(bytes);
    }

    static boolean writeNonce(TermsActivity ac, BluetoothGatt gatt) {
        return ac.sendNonce(gatt);
    }

    static byte[] buildFrameData(TermsActivity ac) {
        return ac.renderDitheredFrame();
    }

    static boolean writeDataChunkAt(TermsActivity ac, int off) {
        return ac.writeDataChunk(off);
    }

    /**
     * Handlers that finish a pending step set state so the polling loop can take the next one;
     * handlers that only log leave state alone.
     */
    BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Log.e("GATT", "onCharacteristicChanged UUID:" +  characteristic.getUuid().toString());
        }

        @Override public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Failed reads are ignored and leave the state unchanged, so the loop stays in
            // whichever waiting state it had set.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.e("GATT", "onCharacteristicRead UUID:" +  characteristic.getUuid().toString());

                if (characteristic.getUuid().equals(SYS_ID_UUID)) {
                    final byte[] System_ID_value = characteristic.getValue();
                    // The System ID must be exactly 6 bytes, the length verifyDeviceAuth copies
                    // from it.
                    if (System_ID_value.length == 6) {
                        setSystemId(TermsActivity.this, System_ID_value);
                        setState(TermsActivity.this, ESL_STATES.STATE_SYS_ID_READ);
                    }
                    else {
                        setState(TermsActivity.this, ESL_STATES.STATE_ERROR);
                    }
                }

                else if (characteristic.getUuid().equals(ESL_RSP_UUID)) {
                    final byte[] value = characteristic.getValue();
                    int len = value.length;
                    // The reply type is the high nibble of byte 0, so a first byte of 0x42 gives 4
                    // and 0x13 gives 1; any other type changes nothing.
                    final byte dataType = (byte) (((value[0] & 0xff) >> 4));

                    if (dataType == DATA_TYPE_AUTH) {
                        Log.e("GATT", "DATA_TYPE_AUTH");
                        // Byte 1 selects the phase: 1 carries the device challenge, which
                        // verifyDeviceAuth checks and answers; 2 means the device accepted the
                        // app's answer.
                        int authRspType = value[1];
                        if (authRspType == AUTH_PHASE1_APP) {
                            Log.e("GATT", "AUTH_PHASE1_APP");
                            if (verifyDeviceAuth(Arrays.copyOfRange(value, 2, len))) {
                                setState(TermsActivity.this, ESL_STATES.STATE_AUTH2_INITIATING);
                            }
                            else {
                                setState(TermsActivity.this, ESL_STATES.STATE_ERROR);
                            }
                        }
                        else if (authRspType == AUTH_PHASE2_DEV) {
                            Log.e("GATT", "AUTH_PHASE2_DEV");
                            // The phase-2 reply can be read again while an upload is running;
                            // polling then continues instead of restarting at offset 0.
                            if (!isDownloading(TermsActivity.this)) {
                                setState(TermsActivity.this, ESL_STATES.STATE_DOWNLOAD_INITIATING);
                            }
                            else {
                                setState(TermsActivity.this, ESL_STATES.STATE_DOWNLOAD_POOL);
                            }
                        }
                        else {
                            Log.e("GATT", "device authentication failed");
                            setState(TermsActivity.this, ESL_STATES.STATE_ERROR);
                        }

                    }

                    else if (dataType == DATA_TYPE_RESERVED4) {
                        Log.e("GATT", "DATA_TYPE_ASCII");
                        // Index (bytes 1-2) and response code (bytes 5-6) are big-endian. For
                        // example, bytes 0x00 0x39 give index 57, and code 0x0004 then asks for
                        // the chunk at offset 57. The reply needs at least 7 bytes.
                        final int index  = ((value[1] & 0xff) << 8) + (value[2] & 0xff);
                        final int respCode = ((value[5] & 0xff) << 8) + (value[6] & 0xff);

                        if (respCode == APP_ERR_WAIT_NEXT_DATA) {
                            Log.e("GATT", "DEV_ERR_ACK_WAIT_NEXT_DATA " + index);
                            if (writeDataChunkAt(TermsActivity.this, index)) {
                                setState(TermsActivity.this, ESL_STATES.STATE_DOWNLOAD_INITIATED);
                            } else {
                                setState(TermsActivity.this, ESL_STATES.STATE_ERROR);
                            }
                        }
                        else if (respCode == DEV_ERR_ACK_DATA_DOWN_CMP) {
                            // Code 0 means the whole frame arrived; STATE_CLOSE makes the loop
                            // close the connection and stop.
                            Log.e("GATT", "DEV_ERR_ACK_DATA_DOWN_CMP" + index);
                            setState(TermsActivity.this, ESL_STATES.STATE_CLOSE);
                        }

                        else if (respCode == DEV_ERR_ACK_SCREEN_SIZE_ERR) {
                            Log.e("GATT", "DEV_ERR_ACK_SCREEN_SIZE_ERR " + index);
                            setState(TermsActivity.this, ESL_STATES.STATE_ERROR);
                        }

                        else if (respCode == DEV_ERR_ACK_DATA_LEN_ERR) {
                            Log.e("GATT", "DEV_ERR_ACK_DATA_LEN_ERR " + index);
                            setState(TermsActivity.this, ESL_STATES.STATE_ERROR);
                        }

                        else {
                            // Every other code, DEV_ERR_ACK_OTHER_ERR included, aborts the
                            // session.
                            Log.e("GATT", "Unrecognized code " + index);
                            setState(TermsActivity.this, ESL_STATES.STATE_ERROR);
                        }

                    }
                }
            }
        }

        // When the nonce write completes, authentication moves on to polling for the phase-1
        // reply; when a chunk write completes, the upload moves on to polling for the next ack.
        // The status is not checked, and other states are left alone.
        @Override public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.e("GATT", "onCharacteristicWrite UUID:" +  characteristic.getUuid().toString());

            if (getState(TermsActivity.this) == ESL_STATES.STATE_AUTH_INITIATING) {
                setState(TermsActivity.this, ESL_STATES.STATE_AUTH_POOL);
            }

            else if (getState(TermsActivity.this) == ESL_STATES.STATE_DOWNLOAD_INITIATED) {
                setState(TermsActivity.this, ESL_STATES.STATE_DOWNLOAD_POOL);
            }
        }

        @Override public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            Log.e("GATT", "onConnectionStateChange status:" + ((status == BluetoothGatt.GATT_SUCCESS) ? "ok" : "err") + " connected:" + ((newState == BluetoothProfile.STATE_CONNECTED) ? "yes" : "no"));

            // Only a successful connect advances; a disconnect or failure reported here at any
            // later point also lands in STATE_ERROR, which ends the session.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                // High priority asks for a shorter connection interval for the chunk traffic; a
                // refused request aborts.
                if (!gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)) {
                    setState(TermsActivity.this, ESL_STATES.STATE_ERROR);
                }
                else {
                    setState(TermsActivity.this, ESL_STATES.STATE_CONNECTED);
                }
            }
            else {
                setState(TermsActivity.this, ESL_STATES.STATE_ERROR);
            }
        }

        @Override public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            byte[] value = descriptor.getValue();
            Log.e("GATT", "onDescriptorRead UUID:" +  descriptor.getUuid().toString() + " V0:" + value[0]);
        }

        @Override public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.e("GATT", "onDescriptorWrite UUID:" +  descriptor.getUuid().toString());

        }

        @Override public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.e("GATT", "onMtuChanged MTU:" + mtu);
                // Only a successful MTU change advances; a failed one ends in STATE_ERROR.
                setState(TermsActivity.this, ESL_STATES.STATE_MTU_REQUESTED);
            }
            else {
                setState(TermsActivity.this, ESL_STATES.STATE_ERROR);
            }
        }

        @Override public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            Log.e("GATT", "onPhyUpdate");
        }

        @Override public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            Log.e("GATT", "onReliableWriteCompleted");
        }

        @Override public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.e("GATT", "onServicesDiscovered");
            // Advances whatever the status is; the loop then looks the services up by UUID.
            setState(TermsActivity.this, ESL_STATES.STATE_SERVICES_DISCOVERED);
        }
    };

    /**
     * Parses a UUID literal; a malformed one is logged and replaced by a random UUID, so the
     * result is never null but then matches no real service.
     */
    private UUID parseUuid(String uuid) {
        UUID result = null;

        try {
            result = UUID.fromString(uuid);
        }
        catch (IllegalArgumentException ex) {
            Timber.tag("UUID_ERROR").e(ex, "Invalid UUID: %s", uuid);
            result = UUID.randomUUID();
        }

        return result;
    }

    /**
     * Prompt shown from onResume until background location is granted or the once-flag is set.
     * Accepting asks for the permission; refusing or cancelling calls acceptTerms, which sets the
     * flag so the prompt is not shown again.
     */
    private void showBackgroundLocationDialog() {

        backgroundLocationDialog = new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                .setTitle(R.string.setup_background_location_title)
                .setMessage(R.string.setup_background_location_prominent)
                .setPositiveButton(R.string.terms_accept, (dialog, which) -> {
                    onAcceptClicked(dialog, which);
                })
                .setNegativeButton(R.string.terms_refuse, (dialog, which) -> {
                    onRefuseClicked(dialog, which);
                })
                .create();

        backgroundLocationDialog.setOnCancelListener(dialog -> {
            onDialogCancelled(dialog);
        });

        backgroundLocationDialog.show();
    }

    // Callback per il pulsante "Accept"
    private void onAcceptClicked(DialogInterface dialog, int which) {
        requestLocationPermission();
    }

    // Callback per il pulsante "Refuse"
    private void onRefuseClicked(DialogInterface dialog, int which) {
        dialog.dismiss();
        acceptTerms();
    }

    // Callback per la chiusura del dialog (anche con back button)
    private void onDialogCancelled(DialogInterface dialog) {
        acceptTerms();
    }

    @Override
    public void onConfigurationChanged(Configuration og) {
        super.onConfigurationChanged(og);
        handleConfigurationChange(og, this, TermsActivity.class, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView; Android throws if they are
        // requested after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_terms);
        setupRootView(findViewById(R.id.root_scroll_view));
        setImmersiveMode(true);
        // Lets this screen appear over the lock screen and dismiss a non-secure keyguard.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        try {
            // Users who were already asked see the buttons_two group and first-timers the
            // buttons_one group, with the other group hidden; if this throws, the exception is
            // logged and both groups stay visible.
            if (DeviceConfig.getTermsAsked()) {
                findViewById(R.id.buttons_one).setVisibility(View.GONE);
            }
            else {
                findViewById(R.id.buttons_two).setVisibility(View.GONE);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        // Runs only while the provision-asked flag is unset; termsAgree sets it on the
        // setup-wizard path.
        if (!DeviceConfig.getProvisionAsked()) {
            DeviceUtils.ProvisionHelper.checkModelProvisioned();
        }

        try {
            // Polling loop for the upload. It builds the frame, then repeats a switch on state
            // until STATE_TERMINATE, sleeping 100 ms after each pass that breaks out of the
            // switch; passes that hit continue re-check at once.
            new Thread(new Runnable() {
                
                @Override
                public void run() {
                    // State is set to STATE_INITIALIZE before the frame is built, so the first
                    // pass of the loop opens the connection.
                    setState(TermsActivity.this, ESL_STATES.STATE_INITIALIZE);
                    
                    try {
                        setFrameData(TermsActivity.this, buildFrameData(TermsActivity.this));

                        while (getState(TermsActivity.this) != ESL_STATES.STATE_TERMINATE) {
                            switch (getState(TermsActivity.this)) {
                                case STATE_INITIALIZE:
                                {
                                    final BluetoothManager mgr = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                                    // The target device is fixed by its Bluetooth address; no scan
                                    // is made.
                                    final BluetoothDevice dev = mgr.getAdapter().getRemoteDevice("DD:33:0A:01:96:28");

                                    // Resetting the upload fields here means each new connection
                                    // starts the upload from offset 0.
                                    setDownloading(TermsActivity.this, false);
                                    setDownloadOffset(TermsActivity.this, 0);

                                    // autoConnect false asks for a direct connection; connect() is
                                    // then called on the returned handle, and a null handle or a
                                    // false result aborts.
                                    setGatt(TermsActivity.this, dev.connectGatt(TheApp.getInstance2(), false, gattCallback));

                                    if (getGatt(TermsActivity.this) == null) {
                                        setState(TermsActivity.this, ESL_STATES.STATE_ERROR);
                                        continue;
                                    }
                                    else if (!getGatt(TermsActivity.this).connect()) {
                                        setState(TermsActivity.this, ESL_STATES.STATE_ERROR);
                                        continue;
                                    }
                                    else {
                                        Log.e("GATT", "GATT connecting MAC:" + dev.getAddress());
                                        setState(TermsActivity.this, ESL_STATES.STATE_CONNECTING);
                                    }
                                }

                                break;

                                // Waiting states: nothing to do until gattCallback replaces the
                                // value.
                                case STATE_CONNECTING:
                                case STATE_SERVICES_DISCOVERING:
                                case STATE_MTU_REQUESTING:
                                case STATE_SYS_ID_READING:
                                case STATE_AUTH_INITIATING:
                                case STATE_AUTH_INITIATED:
                                case STATE_AUTH2_INITIATED:
                                case STATE_DOWNLOAD_INITIATED:
                                case STATE_TERMINATE:
                                break;

                                case STATE_CONNECTED:
                                {
                                    if (!getGatt(TermsActivity.this).discoverServices()) {
                                        setState(TermsActivity.this, ESL_STATES.STATE_ERROR);
                                        continue;
                                    }
                                    else {
                                        Log.e("GATT", "discoverServices");
                                        setState(TermsActivity.this, ESL_STATES.STATE_SERVICES_DISCOVERING);
                                    }
                                }

                                break;

                                case STATE_SERVICES_DISCOVERED:
                                {
                                    // An MTU of 66 allows 63-byte attribute writes (MTU minus the
                                    // 3-byte ATT header), enough for the 60-byte chunk packets.
                                    if (!getGatt(TermsActivity.this).requestMtu(66)) {
                                        setState(TermsActivity.this, ESL_STATES.STATE_ERROR);
                                        continue;
                                    }
                                    else {
                                        Log.e("GATT", "requestMtu MTU:66");
                                        setState(TermsActivity.this, ESL_STATES.STATE_MTU_REQUESTING);
                                    }
                                }

                                break;

                                case STATE_MTU_REQUESTED:
                                {
                                    // The System ID is read before authentication because both
                                    // digests start with it.
                                    BluetoothGattCharacteristic characteristic = getGatt(TermsActivity.this).getService(DEVINFO_SVC_UUID).getCharacteristic(SYS_ID_UUID);

                                    if (!getGatt(TermsActivity.this).readCharacteristic(characteristic)) {
                                        setState(TermsActivity.this, ESL_STATES.STATE_ERROR);
                                        continue;
                                    }
                                    else {
                                        Log.e("GATT", "readCharacteristic UUID:" + characteristic.getUuid().toString());
                                        setState(TermsActivity.this, ESL_STATES.STATE_SYS_ID_READING);
                                    }
                                }

                                break;

                                case STATE_SYS_ID_READ:
                                {
                                    BluetoothGattCharacteristic characteristic = getGatt(TermsActivity.this).getService(ESL_SVC_UUID).getCharacteristic(ESL_RSP_UUID);

                                    // Replies are still fetched by explicit reads in the *_POOL
                                    // states; onCharacteristicChanged only logs.
                                    if (!getGatt(TermsActivity.this).setCharacteristicNotification(characteristic, true)) {
                                        setState(TermsActivity.this, ESL_STATES.STATE_ERROR);
                                        continue;
                                    }
                                    else {
                                        Log.e("GATT", "setCharacteristicNotification UUID:" + characteristic.getUuid().toString());
                                        setState(TermsActivity.this, ESL_STATES.STATE_NOTIF_REQUESTING);
                                    }
                                }

                                break;

                                case STATE_NOTIF_REQUESTING:
                                {
                                    // The state is set before the write is queued, so
                                    // onCharacteristicWrite, which may fire before writeNonce
                                    // returns, finds STATE_AUTH_INITIATING and moves on to
                                    // STATE_AUTH_POOL.
                                    setState(TermsActivity.this, ESL_STATES.STATE_AUTH_INITIATING);
                                    if (!writeNonce(TermsActivity.this, getGatt(TermsActivity.this))) {
                                        setState(TermsActivity.this, ESL_STATES.STATE_ERROR);
                                        continue;
                                    }
                                }

                                break;

                                case STATE_AUTH_POOL:
                                {
                                    // Reads the device's phase-1 reply; onCharacteristicRead
                                    // checks it and writes the answer.
                                    BluetoothGattCharacteristic characteristic = getGatt(TermsActivity.this).getService(ESL_SVC_UUID).getCharacteristic(ESL_RSP_UUID);

                                    if (!getGatt(TermsActivity.this).readCharacteristic(characteristic)) {
                                        setState(TermsActivity.this, ESL_STATES.STATE_ERROR);
                                        continue;
                                    }
                                    else {
                                        Log.e("GATT", "readCharacteristic UUID:" + characteristic.getUuid().toString());
                                        setState(TermsActivity.this, ESL_STATES.STATE_AUTH_INITIATED);
                                    }
                                }

                                break;

                                case STATE_AUTH2_INITIATING:
                                {
                                    // Reads the device's reply to the phase-2 answer that
                                    // verifyDeviceAuth wrote.
                                    BluetoothGattCharacteristic characteristic = getGatt(TermsActivity.this).getService(ESL_SVC_UUID).getCharacteristic(ESL_RSP_UUID);

                                    if (!getGatt(TermsActivity.this).readCharacteristic(characteristic)) {
                                        setState(TermsActivity.this, ESL_STATES.STATE_ERROR);
                                        continue;
                                    }
                                    else {
                                        Log.e("GATT", "readCharacteristic UUID:" + characteristic.getUuid().toString());
                                        setState(TermsActivity.this, ESL_STATES.STATE_AUTH2_INITIATED);
                                    }
                                }

                                break;

                                case STATE_DOWNLOAD_INITIATING:
                                {
                                    // The first chunk always starts at offset 0; later offsets
                                    // come from the device's acks.
                                    if (!writeDataChunkAt(TermsActivity.this, 0)) {
                                        setState(TermsActivity.this, ESL_STATES.STATE_ERROR);
                                        continue;
                                    }
                                    else {
                                        Log.e("GATT", "STATE_DOWNLOAD_INITIATED");
                                        // Marked before the state change, so a later phase-2 reply
                                        // cannot restart the upload.
                                        setDownloading(TermsActivity.this, true);
                                        setState(TermsActivity.this, ESL_STATES.STATE_DOWNLOAD_INITIATED);
                                    }
                                }

                                break;

                                case STATE_DOWNLOAD_POOL:
                                {
                                    // Each poll reads the ack for the last chunk; the state goes
                                    // back to STATE_DOWNLOAD_INITIATED until the read result or
                                    // the next write completion arrives.
                                    BluetoothGattCharacteristic characteristic = getGatt(TermsActivity.this).getService(ESL_SVC_UUID).getCharacteristic(ESL_RSP_UUID);

                                    if (!getGatt(TermsActivity.this).readCharacteristic(characteristic)) {
                                        setState(TermsActivity.this, ESL_STATES.STATE_ERROR);
                                        continue;
                                    }
                                    else {
                                        Log.e("GATT", "readCharacteristic UUID:" + characteristic.getUuid().toString());
                                        setState(TermsActivity.this, ESL_STATES.STATE_DOWNLOAD_INITIATED);
                                    }
                                }

                                break;

                                case STATE_CLOSE:
                                case STATE_ERROR:
                                    // Close and error share one exit: the connection is closed,
                                    // and STATE_TERMINATE ends the loop at the next check.
                                    if (getGatt(TermsActivity.this) != null) {
                                        getGatt(TermsActivity.this).close();
                                    }
                                    setState(TermsActivity.this, ESL_STATES.STATE_TERMINATE);
                                continue;

                                default:
                                    // The only enum value that reaches here is
                                    // STATE_NOTIF_REQUESTED, which nothing in this class sets.
                                    setState(TermsActivity.this, ESL_STATES.STATE_ERROR);
                                continue;
                            }

                            Thread.sleep(100);
                        }
                    }
                    catch (Exception ex) {
                        // Any exception, including an interrupted sleep or a missing service,
                        // leaves the loop and closes the connection.
                        ex.printStackTrace();
                        if (getGatt(TermsActivity.this) != null) {
                            getGatt(TermsActivity.this).close();
                        }
                    }
                }
            });
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {

        try {
            // gatt is null if no connection was opened; the exception is logged, and
            // super.onDestroy still runs.
            gatt.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Second step of a two-step request: once the foreground location request is granted while
        // background location is still missing, background location is requested with the same
        // code. That result comes back here and stops once it is granted or refused.
        if ((requestCode == SETUP_BACKGROUND_LOCATION_REQUEST_CODE) && (grantResults.length != 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            // If we do not yet have the background location permission, request it.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, SETUP_BACKGROUND_LOCATION_REQUEST_CODE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // If either listed package is installed, control goes to MainActivity with the extra rdm=2
        // and this screen finishes; the return also skips the analytics event.
        if (DeviceUtils.DeviceHelper.isPackageAvailable(this, "com.rtfglobal.pelrevex.rdm") || DeviceUtils.DeviceHelper.isPackageAvailable(this, "com.rtfglobal.pelrevex.rdm.v2")) {
            Intent intent = new Intent(TheApp.getInstance2(), MainActivity.class);
            intent.putExtra("rdm", "2");
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(intent);
            finish();
            return;
        }
        else if ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) || DeviceConfig.getLocationBackgroundOnce()) {
            acceptTerms();
        }
        else {
            showBackgroundLocationDialog();
        }

        try {
            // Screen-view analytics event, sent only when Play services and the analytics instance
            // are both present; failures are logged and ignored.
            if (TheApp.getInstance2().isPlayServicesAvailable() && TheApp.getInstance2().getFirebaseAnalytics() != null) {
                Bundle bundle = new Bundle();
                bundle.putString("screen_name", "Terms");
                bundle.putString("screen_class", this.getClass().getSimpleName());
                bundle.putString("scid", DeviceConfig.getScid());
                TheApp.getInstance2().getFirebaseAnalytics().logEvent("screen_view", bundle);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Records that the location prompt was handled, so onResume no longer shows it, then closes
     * the dialog; when no dialog was ever created the field is null, and the exception is caught.
     */
    public void acceptTerms() {
        try {
            DeviceConfig.setLocationBackgroundOnce(true);
            backgroundLocationDialog.dismiss();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Marks the terms as agreed and moves on: provisionable models go to ProvisionCardActivity,
     * others to SetupWizActivity with the provision-asked flag set. NEW_TASK with CLEAR_TASK
     * empties the task, so Back does not return here.
     */
    public void termsAgree(View v) {
        Intent intent = new Intent();
        DeviceConfig.setTermsAsked(true);

        if (DeviceConfig.getScModelProvisionable()) {
            intent.setClass(this, ProvisionCardActivity.class);
        } else {
            intent.setClass(this, SetupWizActivity.class);
            DeviceConfig.setProvisionAsked(true);
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Opens MainActivity in a cleared task, which drops this screen from the back stack.
     */
    public void termsClose(View v) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    public void termsDisagree(View v) {
        finish();
    }

    /**
     * Asks for fine location first. Only once that is granted do Android 10 (API 29) and later get
     * the separate background request; older versions request fine location again.
     * onRequestPermissionsResult chains the background request after a granted fine request, and
     * any exception here is swallowed.
     */
    public void requestLocationPermission()
    {
        try {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, SETUP_BACKGROUND_LOCATION_REQUEST_CODE);
                }
                else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, SETUP_BACKGROUND_LOCATION_REQUEST_CODE);
                }
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, SETUP_BACKGROUND_LOCATION_REQUEST_CODE);
            }
        }
        catch (Exception ex) {
        }
    }

}
