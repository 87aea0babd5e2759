/*
 * Checks that keys from the backend work on the EasyLink pinpad. It opens a validated session for
 * service 157, loads the server's master key at 0x1E and runs the key-load flow with AsyncTasks
 * forced onto the calling thread. A log-on then returns working keys, which are written to the
 * pad. The pad reads a swiped card and its PIN into tag sets, and their hex becomes the track 2
 * and PIN block of a balance enquiry; the test passes only if that enquiry reports 1 in arg1.
 */
package com.ralvario.finosdk.controllers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;

import com.paxsz.easylink.api.EasyLinkSdkManager;
import com.paxsz.easylink.model.DataModel;
import com.paxsz.easylink.model.KcvInfo;
import com.ralvario.finosdk.helpers.EmvTagCodes;
import com.ralvario.finosdk.helpers.FinoApplication;
import com.ralvario.finosdk.helpers.HexUtil;
import com.ralvario.finosdk.helpers.PinPadKeyLoader;
import com.ralvario.finosdk.helpers.PinpadSetup;
import com.ralvario.finosdk.models.KeyValueFlag;
import com.ralvario.finosdk.models.MicroAtmBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;

/**
 * Master-key download and key injection on the PAX pinpad against the stand-in backend: after
 * PinPadKeyLoader has put the downloaded TMK in the pinpad, the working keys of the next log-on,
 * written under it, give a PIN block and track 2 the host accepts.
 */
@RunWith(RobolectricTestRunner.class)
public class PinPadKeyInjectionTest extends ServerJobTest {

    /**
     * Reads one tag set's configuration data and returns it as hex without its first five bytes.
     * getData must return 0, so a failed read fails the test instead of producing an empty value.
     * For example, a 21-byte reply gives bytes 5 to 20, which is 16 bytes or 32 hex characters.
     */
    private static String read(EasyLinkSdkManager pad, byte[] tagSet) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertEquals(0, pad.getData(DataModel.DataType.CONFIGURATION_DATA, tagSet, out));
        return HexUtil.toHexString(out.toByteArray(), 5, out.size() - 5);
    }

    @Test
    public void downloadedMasterKeyCarriesTheWorkingKeys() {
        session("157", "0", "REF-K2");
        FinoApplication.init(activity);
        EasyLinkSdkManager pad = PinpadSetup.connect(FinoApplication.getEasyLinkSdkManager());
        pad.loadMasterKey(0x1E, server.pinpadMasterKey());

        // HSMDownloadKey, the TMK into the pinpad, AckHSM and log-on, each step run to its end.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        PinPadKeyLoader.getInstance().startKeyLoad(activity, null, null);
        // Runs the callbacks the key-load tasks posted to the main looper, so the master key flow
        // has completed before the log-on below starts.
        shadowOf(Looper.getMainLooper()).idle();

        Result logOn = new Result();
        // The log-on's message object is a KeyValueFlag: its value is written as the 0x20 key and
        // its key as the 0x25 key, each decoded from hex first.
        Message m = logOn.await(new LogOnTask(activity, logOn, null));
        KeyValueFlag keys = (KeyValueFlag) m.obj;
        // Any nonzero result from writeKey fails the test before a card is read.
        assertEquals(0, pad.writeKey(PinpadSetup.key(0x20, 3, HexUtil.hexToBytes(keys.getValue())), new KcvInfo(), 60));
        assertEquals(0, pad.writeKey(PinpadSetup.key(0x25, 5, HexUtil.hexToBytes(keys.getKey())), new KcvInfo(), 60));

        EmvTagCodes tags = new EmvTagCodes();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        pad.setData(DataModel.DataType.CONFIGURATION_DATA, tags.getTagSetTwo(), out);
        pad.setData(DataModel.DataType.CONFIGURATION_DATA, tags.getTagSetOne(), out);
        // The track holds the same card number set on the bean below, and 1234 is the PIN the pad
        // receives.
        pad.insertCard(EasyLinkSdkManager.CARD_SWIPE, "6071520000000016=29122200000000000000", null, "1234", null);
        // startTransaction must return 0 before tag sets six and thirteen hold the track 2 and PIN
        // block read below.
        assertEquals(0, pad.startTransaction());
        MicroAtmBean card = MicroAtmBean.getFreshInstance();
        card.setCardNumber("6071520000000016");
        card.setTrack2Data(read(pad, tags.getTagSetSix()));
        card.setPinData(read(pad, tags.getTagSetThirteen()));
        Result balance = new Result();
        m = balance.await(new MicroAtmBalanceEnquiryTask(activity, balance, card));
        // The message object is the assertion text, so a refused enquiry shows the server's
        // reason.
        assertEquals(String.valueOf(m.obj), 1, m.arg1);
    }
}
