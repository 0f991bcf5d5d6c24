/*
 * Sends one fixed run of download events, a photo that succeeds and a video that fails, to a
 * printing client twice. The first run passes the Stub itself. The second wraps it in a plain
 * Binder whose onTransact forwards every parcel to it. reportDownloads sees only an IBinder, so
 * the same calls go either straight to PrintingReceiver or through a proxy and onTransact, and
 * both runs should print the same lines.
 */
package com.pellerel.igsave.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Example, not a test: a download service reports two downloads to its client through
 * IDownloadCallback, once in the same process and once across a binder. Surefire's default
 * includes leave it out; run it with: mvn -q test -Dtest=DownloadCallbackExample
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadCallbackExample
{
    /**
     * The client side: prints each event that it gets.
     */
    static class PrintingReceiver extends IDownloadCallback.Stub
    {
        @Override
        public void onReceiveNewTask(String url)
        {
            System.out.println("  queued    " + url);
        }

        @Override
        public void onStartDownload(String url)
        {
            System.out.println("  started   " + url);
        }

        @Override
        public void onPublishProgress(String url, int total, int progress)
        {
            System.out.println("  progress  " + url + " total=" + total + " progress=" + progress);
        }

        @Override
        public void onDownloadSuccess(String url)
        {
            System.out.println("  succeeded " + url);
        }

        @Override
        public void onDownloadFailed(String url)
        {
            System.out.println("  failed    " + url);
        }
    }

    /**
     * The service side: reports one download that succeeds and one that fails.
     */
    static void reportDownloads(IBinder client) throws RemoteException
    {
        // asInterface yields the receiver itself for a local Stub and a proxy otherwise, so the
        // calls below need not know which path they take.
        IDownloadCallback callback = IDownloadCallback.Stub.asInterface(client);
        String photo = "https://example.com/p/photo.jpg";
        callback.onReceiveNewTask(photo);
        callback.onStartDownload(photo);
        // Progress is given against the total: 1024 of 2048 is half way, then 2048 of 2048 just
        // before the success event.
        callback.onPublishProgress(photo, 2048, 1024);
        callback.onPublishProgress(photo, 2048, 2048);
        callback.onDownloadSuccess(photo);

        String video = "https://example.com/p/video.mp4";
        callback.onReceiveNewTask(video);
        callback.onStartDownload(video);
        callback.onDownloadFailed(video);
    }

    @Test
    public void run() throws RemoteException
    {
        final PrintingReceiver receiver = new PrintingReceiver();

        System.out.println("Same process (asInterface gives the receiver itself):");
        reportDownloads(receiver);

        System.out.println("Across a binder (Proxy, parcels and onTransact):");
        // This Binder has no local interface, so asInterface builds a proxy that writes each call
        // into a parcel; onTransact passes that parcel to the receiver's transact, whose Stub
        // reads it and calls the matching method.
        reportDownloads(new Binder()
        {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
            {
                return receiver.transact(code, data, reply, flags);
            }
        });
    }
}
