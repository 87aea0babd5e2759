package com.ralvario.finosdk.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ralvario.finosdk.encryption.CryptoHelper;
import com.ralvario.finosdk.helpers.AppConstants;
import com.ralvario.finosdk.models.StringHolderBean;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import standin.backend.BackendServer;

/**
 * Base of the controller tests: the stand-in backend on 127.0.0.1, the SDK pointed at it, an
 * activity to run the tasks in, and a handler that waits for a task's message.
 */
public abstract class ServerJobTest {

    protected BackendServer server;
    protected Activity activity;

    /** Starts the stand-in backend and points the SDK's backend address and public key at it. */
    public static BackendServer startBackend() {
        BackendServer server = BackendServer.start(0);
        AppConstants.BASE_URL = server.baseUrl();
        CryptoHelper.API_CLIENT_PUBLIC_CERT = server.publicKey();
        return server;
    }

    @Before
    public void startServer() {
        server = startBackend();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Collects the one message a task hands to its handler. */
    protected static class Result extends Handler {
        Message message;

        Result() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            message = Message.obtain(msg);
        }

        /** Runs the main looper until the task has reported, or the dialog of a refused call is up. */
        Message await(AsyncTask<Object, ?, ?> task, Object... params) {
            task.execute(params);
            return loop(task);
        }

        Message loop(AsyncTask<?, ?, ?> task) {
            long end = System.currentTimeMillis() + 30000;
            while (message == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (task.getStatus() == AsyncTask.Status.FINISHED) {
                    shadowOf(Looper.getMainLooper()).idle();
                    return message;
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
            if (message == null) {
                fail("task did not report");
            }
            return message;
        }
    }

    /** The client validation, as the start runs it; returns what the handler got. */
    protected Message validate(String requestData) {
        Result result = new Result();
        ClientValidationController task = new ClientValidationController(activity, result, requestData);
        task.execute();
        return result.loop(task);
    }

    /** A successful validation of a request for this service. */
    protected StringHolderBean session(String serviceId, String amount, String clientRefId) {
        Message m = validate(server.requestData("M0001", serviceId, amount, clientRefId));
        assertEquals(String.valueOf(m.obj), 1, m.arg1);
        return (StringHolderBean) m.obj;
    }
}
