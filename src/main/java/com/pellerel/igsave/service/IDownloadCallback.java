/*
 * Defines a Binder callback contract that reports download lifecycle events keyed by URL, together
 * with the local Stub and remote Proxy that carry those calls across processes. A receiver
 * subclasses Stub. A sender turns an IBinder into an IDownloadCallback with Stub.asInterface,
 * which returns the local object in the same process or wraps the binder in a Proxy otherwise.
 * Each Proxy method writes the interface token and its arguments into a Parcel and sends them
 * under a fixed transaction code. Stub.onTransact matches that code, checks the token, reads the
 * arguments back in the same order and calls the subclass method. A process-wide default, settable
 * once, receives calls that the remote side reports as unhandled.
 */
package com.pellerel.igsave.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback interface through which download progress events are delivered.
 */
public interface IDownloadCallback extends IInterface
{

    /**
     * Each event carries only the URL, so a receiver tracking several downloads tells them apart
     * by that string.
     */
    void onReceiveNewTask(String url) throws RemoteException;

    void onStartDownload(String url) throws RemoteException;

    /**
     * The total and progress values are passed through unchanged; nothing in this interface fixes
     * their units or range.
     */
    void onPublishProgress(String url, int total, int progress) throws RemoteException;

    void onDownloadSuccess(String url) throws RemoteException;

    void onDownloadFailed(String url) throws RemoteException;

    /**
     * Receiving side: subclasses implement the five event methods, and onTransact turns incoming
     * parcels into calls on them.
     */
    abstract class Stub extends Binder implements IDownloadCallback
    {
        /**
         * This token is written first into every request and checked by enforceInterface on
         * receipt, so both ends must use the identical string.
         */
        private static final String DESCRIPTOR = "com.pellerel.igsave.service.IDownloadCallback";

        /**
         * Proxy and Stub must agree on each of these offsets from FIRST_CALL_TRANSACTION, so
         * renumbering one side alone would dispatch calls to the wrong method.
         */
        static final int TRANSACTION_onReceiveNewTask = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onStartDownload = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onPublishProgress = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_onDownloadSuccess = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_onDownloadFailed = (IBinder.FIRST_CALL_TRANSACTION + 4);


        public Stub()
        {
            // Registering under DESCRIPTOR lets queryLocalInterface in asInterface hand back this
            // object directly to same-process callers, skipping parceling.
            this.attachInterface(this, DESCRIPTOR);
        }


        /**
         * A null binder yields null, so callers must check the result before use.
         */
        public static IDownloadCallback asInterface(IBinder obj)
        {
            if (obj == null)
            {
                return null;
            }
            IInterface iIn = obj.queryLocalInterface(DESCRIPTOR);
            // The instanceof test keeps a local object registered under the same descriptor but of
            // another type from being returned.
            if (iIn != null && iIn instanceof IDownloadCallback)
            {
                return ((IDownloadCallback) iIn);
            }
            // Only a binder from another process reaches here, and each call then allocates a
            // fresh Proxy around it.
            return (new Proxy(obj));
        }


        @Override
        public IBinder asBinder()
        {
            return this;
        }


        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code)
            {
                // This framework query for the descriptor is answered without a token check
                // because the request carries no token.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return (true);

                case TRANSACTION_onReceiveNewTask:
                    data.enforceInterface(DESCRIPTOR);
                    this.onReceiveNewTask(data.readString());
                    // Writing no exception marks success, so the proxy's readException returns
                    // normally.
                    reply.writeNoException();
                    return (true);

                case TRANSACTION_onStartDownload:
                    data.enforceInterface(DESCRIPTOR);
                    this.onStartDownload(data.readString());
                    reply.writeNoException();
                    return (true);

                case TRANSACTION_onPublishProgress:
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so the reads take url, total and
                    // progress in the order the Proxy writes them; swapping the two int writes
                    // would silently swap total and progress.
                    this.onPublishProgress(data.readString(), data.readInt(), data.readInt());
                    reply.writeNoException();
                    return (true);

                case TRANSACTION_onDownloadSuccess:
                    data.enforceInterface(DESCRIPTOR);
                    this.onDownloadSuccess(data.readString());
                    reply.writeNoException();
                    return (true);

                case TRANSACTION_onDownloadFailed:
                    data.enforceInterface(DESCRIPTOR);
                    this.onDownloadFailed(data.readString());
                    reply.writeNoException();
                    return (true);
            }
            // Unrecognised codes go to Binder, which returns false for codes it does not handle;
            // that false becomes the proxy's status.
            return (super.onTransact(code, data, reply, flags));
        }

        /**
         * Sending side: each method marshals its arguments and blocks on the remote binder.
         */
        private static class Proxy implements IDownloadCallback
        {
            /**
             * The remote binder these calls are sent to, also returned by asBinder.
             */
            private IBinder mRemote;

            Proxy(IBinder remote)
            {
                mRemote = remote;
            }


            @Override
            public IBinder asBinder()
            {
                return (mRemote);
            }


            public String getInterfaceDescriptor()
            {
                return (DESCRIPTOR);
            }


            @Override
            public void onReceiveNewTask(String url) throws RemoteException
            {
                // Both parcels come from the platform pool and go back to it in the finally block,
                // even when transact throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(getInterfaceDescriptor());
                    data.writeString(url);

                    // Flags 0 makes this a blocking two-way call: the caller waits until the
                    // remote onReceiveNewTask returns.
                    boolean status = mRemote.transact(TRANSACTION_onReceiveNewTask, data, reply, 0);
                    // A false status means the remote onTransact did not handle the code; if a
                    // default is registered, the call runs on it locally and the early return
                    // skips reading the reply.
                    if (!status && getDefaultImpl() != null)
                    {
                        getDefaultImpl().onReceiveNewTask(url);
                        return;
                    }
                    // Rethrows here any exception the remote side wrote into the reply, so remote
                    // failures surface to the caller.
                    reply.readException();
                } finally
                {
                    // Recycling in finally is needed because a parcel used after recycle may
                    // already be reused elsewhere.
                    reply.recycle();
                    data.recycle();
                }
            }


            @Override
            public void onStartDownload(String url) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(getInterfaceDescriptor());
                    data.writeString(url);

                    boolean status = mRemote.transact(TRANSACTION_onStartDownload, data, reply, 0);
                    if (!status && getDefaultImpl() != null)
                    {
                        getDefaultImpl().onStartDownload(url);
                        return;
                    }
                    reply.readException();
                } finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }


            @Override
            public void onPublishProgress(String url, int total, int progress) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(getInterfaceDescriptor());
                    // This write order defines the wire format that onTransact reads back.
                    data.writeString(url);
                    data.writeInt(total);
                    data.writeInt(progress);

                    boolean status = mRemote.transact(TRANSACTION_onPublishProgress, data, reply, 0);
                    if (!status && getDefaultImpl() != null)
                    {
                        getDefaultImpl().onPublishProgress(url, total, progress);
                        return;
                    }
                    reply.readException();
                } finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }


            @Override
            public void onDownloadSuccess(String url) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(getInterfaceDescriptor());
                    data.writeString(url);

                    boolean status = mRemote.transact(TRANSACTION_onDownloadSuccess, data, reply, 0);
                    if (!status && getDefaultImpl() != null)
                    {
                        getDefaultImpl().onDownloadSuccess(url);
                        return;
                    }
                    reply.readException();
                } finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }


            @Override
            public void onDownloadFailed(String url) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken(getInterfaceDescriptor());
                    data.writeString(url);

                    boolean status = mRemote.transact(TRANSACTION_onDownloadFailed, data, reply, 0);
                    if (!status && getDefaultImpl() != null)
                    {
                        getDefaultImpl().onDownloadFailed(url);
                        return;
                    }
                    reply.readException();
                } finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * One static slot shared by every Proxy in the process; it starts null, so unhandled
             * calls have no fallback until setDefaultImpl succeeds.
             */
            public static IDownloadCallback sDefaultImpl;

        }

        /**
         * Only the first non-null argument is stored. For example, setDefaultImpl(a) returns true,
         * then setDefaultImpl(b) returns false and getDefaultImpl still returns a; a null argument
         * returns false and changes nothing.
         */
        public static boolean setDefaultImpl(IDownloadCallback iCallback)
        {
            if (Proxy.sDefaultImpl == null && iCallback != null)
            {
                Proxy.sDefaultImpl = iCallback;
                return (true);
            }
            return (false);
        }

        /**
         * Returns null until a default has been set.
         */
        public static IDownloadCallback getDefaultImpl()
        {
            return Proxy.sDefaultImpl;
        }
    }

    /**
     * No-op implementation whose asBinder returns null, so it has no binder to pass across
     * processes; it suits local use as the registered default, overriding only the events of
     * interest.
     */
    class Default implements IDownloadCallback
    {
        @Override
        public IBinder asBinder()
        {
            return null;
        }

        @Override
        public void onReceiveNewTask(String url) throws RemoteException
        {

        }

        @Override
        public void onStartDownload(String url) throws RemoteException
        {

        }

        @Override
        public void onPublishProgress(String url, int total, int progress) throws RemoteException
        {

        }

        @Override
        public void onDownloadSuccess(String url) throws RemoteException
        {

        }

        @Override
        public void onDownloadFailed(String url) throws RemoteException
        {

        }
    }
}
