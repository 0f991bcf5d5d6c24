/*
 * Checks the IDownloadCallback Stub and proxy with a Recorder that logs each event as a short
 * string, so a whole exchange is compared against one list. Calls go either straight to a Recorder
 * or through remote(), whose onTransact passes parcels to the Recorder's transact, which makes
 * asInterface return a proxy. The tests cover asInterface, event and exception delivery over the
 * proxy, raw transactions and the process-wide default.
 */
package com.pellerel.igsave.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IDownloadCallbackTest
{
    /**
     * The expected log of sendAllFive, in call order, with each string formatted as Recorder
     * builds it: onPublishProgress("c", 100, 40) becomes "progress c 100 40".
     */
    private static final List<String> ALL_FIVE = Arrays.asList("new a", "start b", "progress c 100 40",
            "success d", "failed e");

    private static class Recorder extends IDownloadCallback.Stub
    {
        final List<String> mEvents = new ArrayList<>();

        @Override
        public void onReceiveNewTask(String url)
        {
            mEvents.add("new " + url);
        }

        @Override
        public void onStartDownload(String url)
        {
            mEvents.add("start " + url);
        }

        @Override
        public void onPublishProgress(String url, int total, int progress)
        {
            mEvents.add("progress " + url + " " + total + " " + progress);
        }

        @Override
        public void onDownloadSuccess(String url)
        {
            mEvents.add("success " + url);
        }

        @Override
        public void onDownloadFailed(String url)
        {
            mEvents.add("failed " + url);
        }
    }

    /** Stands for a binder from another process: no local interface, its parcels go on to the receiver. */
    private static Binder remote(final IBinder receiver)
    {
        return new Binder()
        {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
            {
                return receiver.transact(code, data, reply, flags);
            }
        };
    }

    /**
     * Makes one call per interface method with distinct arguments, so a missing, repeated or
     * misrouted event changes the log compared with ALL_FIVE.
     */
    private static void sendAllFive(IDownloadCallback callback) throws RemoteException
    {
        callback.onReceiveNewTask("a");
        callback.onStartDownload("b");
        callback.onPublishProgress("c", 100, 40);
        callback.onDownloadSuccess("d");
        callback.onDownloadFailed("e");
    }

    @Test
    public void asInterfaceGivesNullForNullAndTheReceiverForItsOwnBinder() throws RemoteException
    {
        assertNull(IDownloadCallback.Stub.asInterface(null));
        Recorder receiver = new Recorder();
        // The Recorder is its own local binder, so asInterface returns it unchanged and the call
        // runs without any parcel.
        IDownloadCallback callback = IDownloadCallback.Stub.asInterface(receiver);
        assertSame(receiver, callback);
        callback.onStartDownload("b");
        assertEquals(Arrays.asList("start b"), receiver.mEvents);
    }

    @Test
    public void eventsCrossABinderThroughTheProxyAndRemoteExceptionsAreThrown() throws RemoteException
    {
        Recorder receiver = new Recorder();
        // remote() puts the Recorder behind a binder with no local interface, so this is a proxy
        // and every event below is written to a parcel and read back.
        IDownloadCallback proxy = IDownloadCallback.Stub.asInterface(remote(receiver));
        assertNotSame(receiver, proxy);
        sendAllFive(proxy);
        assertEquals(ALL_FIVE, receiver.mEvents);

        // An exception thrown in the receiving method is written into the reply and thrown again
        // from the proxy call with the same type and message, as the catch below checks.
        Recorder failing = new Recorder()
        {
            @Override
            public void onDownloadSuccess(String url)
            {
                throw new IllegalStateException("disk full: " + url);
            }
        };
        try
        {
            IDownloadCallback.Stub.asInterface(remote(failing)).onDownloadSuccess("d");
            fail("the remote exception was not thrown");
        } catch (IllegalStateException expected)
        {
            assertEquals("disk full: d", expected.getMessage());
        }
    }

    @Test
    public void descriptorIsAnsweredAndForeignTokensAndUnknownCodesAreRefused() throws RemoteException
    {
        Recorder receiver = new Recorder();
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // INTERFACE_TRANSACTION needs no token in the data and answers with the descriptor string
        // in the reply.
        assertTrue(receiver.transact(IBinder.INTERFACE_TRANSACTION, data, reply, 0));
        assertEquals("com.pellerel.igsave.service.IDownloadCallback", reply.readString());

        data = Parcel.obtain();
        reply = Parcel.obtain();
        // A wrong descriptor must never reach onReceiveNewTask; the refusal comes back as an
        // exception stored in the reply.
        data.writeInterfaceToken("com.example.IOther");
        data.writeString("a");
        receiver.transact(IDownloadCallback.Stub.TRANSACTION_onReceiveNewTask, data, reply, 0);
        try
        {
            reply.readException();
            fail("a foreign token was accepted");
        } catch (SecurityException expected)
        {
            // refused by enforceInterface
        }
        assertTrue(receiver.mEvents.isEmpty());

        data = Parcel.obtain();
        data.writeInterfaceToken("com.pellerel.igsave.service.IDownloadCallback");
        // With a correct token, the code one past TRANSACTION_onDownloadFailed is not handled, so
        // transact returns false instead of throwing.
        assertFalse(receiver.transact(IDownloadCallback.Stub.TRANSACTION_onDownloadFailed + 1, data,
                Parcel.obtain(), 0));
    }

    /** sDefaultImpl is process-wide and outlives a test, so the whole fallback is one test. */
    @Test
    public void unhandledProxyCallsFallBackToTheFirstDefault() throws RemoteException
    {
        // A bare Binder handles none of these codes; with no default set yet, the five proxy calls
        // return without error and are lost.
        IDownloadCallback proxy = IDownloadCallback.Stub.asInterface(new Binder());
        sendAllFive(proxy);

        // A null default is refused, the first non-null one is kept and a later one is refused, so
        // getDefaultImpl still returns first.
        assertFalse(IDownloadCallback.Stub.setDefaultImpl(null));
        Recorder first = new Recorder();
        assertTrue(IDownloadCallback.Stub.setDefaultImpl(first));
        assertFalse(IDownloadCallback.Stub.setDefaultImpl(new IDownloadCallback.Default()));
        assertSame(first, IDownloadCallback.Stub.getDefaultImpl());

        // The same proxy now hands each unhandled call to the default, so first records the full
        // sequence.
        sendAllFive(proxy);
        assertEquals(ALL_FIVE, first.mEvents);
    }
}
