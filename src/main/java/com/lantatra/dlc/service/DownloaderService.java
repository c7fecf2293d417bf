/*
 * Runs the DLC download work as an Android service that clients can both start and bind to. Each
 * start intent carries a JSON array of serialized DLC entries; onStartCommand creates one shared
 * DLCElementsHandler, feeds every entry to it, then calls its init. Bound clients send priority
 * maps through the Messenger, and a Wi-Fi receiver registered in onCreate tells the handler to
 * re-check connectivity. Results leave as broadcast intents from dispatchEvent and fatalError.
 * When the handler reports all DLCs done, stopService unregisters the receiver, broadcasts
 * DLC_STOP and stops the service.
 */
package com.lantatra.dlc.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import com.mivofen.ane.Extension;
import com.lantatra.dlc.DLCData;
import com.lantatra.dlc.DLCElementsHandler;
import com.lantatra.dlc.FileDownloadPriority;
import com.lantatra.dlc.FilesPriorityContainerParcelable;
import com.lantatra.dlc.FilesPriorityParcelable;
import com.lantatra.dlc.connection.ConnectionStatus;

import org.json.JSONArray;
import org.json.JSONException;

public class DownloaderService extends Service
{
    /**
     * Registered in onCreate and cleared by onDestroy or stopService; setting it to null
     * afterwards keeps the second of those two from unregistering it again.
     */
    private BroadcastReceiver wifiStatusReceiver;
    /**
     * Created lazily on the first start command and then reused, so DLCs from several start
     * intents accumulate in the same handler.
     */
    private DLCElementsHandler dlcsElementsHandler;
    /**
     * Its binder is what onBind hands out. Because the Handler is built with the looper of the
     * thread that constructs the service, incoming messages run on the main thread.
     */
    final Messenger messenger = new Messenger( new DownloaderHandler() );

    @SuppressLint( "HandlerLeak" )
    class DownloaderHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Only what == 1 is acted on; any other message code is ignored.
            switch(msg.what)
            {
                // files priority message
                case 1:
                    Extension.debug( "Received priority file message" );
                    Bundle bundle = msg.getData();
                    // The Bundle needs a class loader before getParcelable so that the custom
                    // Parcelable types inside it can be unmarshalled.
                    bundle.setClassLoader( FilesPriorityContainerParcelable.class.getClassLoader() );
                    bundle.setClassLoader( FilesPriorityParcelable.class.getClassLoader() );
                    bundle.setClassLoader( FileDownloadPriority.class.getClassLoader() );
                    // The container is read under the key "filesPriorityMap" and only its map is
                    // passed on to the handler.
                    FilesPriorityContainerParcelable priorityMap = bundle.getParcelable( "filesPriorityMap" );
                    dlcsElementsHandler.setFilesPriority(priorityMap.getMap());
                    break;
            }
        }

    };

    @Override
    public IBinder onBind(Intent intent)
    {
        Extension.debug( "onBind" );
        // Every bound client receives the same messenger, so all their messages go to the one
        // DownloaderHandler.
        return messenger.getBinder();
    }

    @Override
    public void onCreate()
    {
        Extension.debug( "DownloaderService has started" );
        // The receiver exists before any start command has arrived, so a broadcast can come in
        // while dlcsElementsHandler is still null; onReceive checks for that case.
        createWifiStatusReceiver();
    }

    @Override
    public void onDestroy()
    {
        Extension.debug( "DownloaderService has been destroyed" );
        if( wifiStatusReceiver != null )
        {
            unregisterReceiver( wifiStatusReceiver );
            wifiStatusReceiver = null;
        }
    }

    /**
     * The return values of this method can be:
     * {@link Service#START_NOT_STICKY}, {@link Service#START_STICKY}, {@link Service#START_REDELIVER_INTENT}.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Extension.debug( "onStartCommand" );
        createDLCSElementHandler();
        init( intent );
        // If the process is killed, the system restarts the service and redelivers the last
        // intent, so addDLCs runs again with the same dlcsData.
        return Service.START_REDELIVER_INTENT;
    }

    private void init(Intent intent)
    {
        Extension.debug( "init downloader service" );
        addDLCs( intent );
    }

    private void createDLCSElementHandler()
    {
        // Later start commands keep the existing handler and its callback instead of replacing
        // them.
        if( dlcsElementsHandler == null )
        {
            dlcsElementsHandler = new DLCElementsHandler( this, new DLCElementsHandler.DownloadFileHandler()
            {
                @Override
                public void onDLCsCompleted()
                {
                    Extension.debug( "all dlcs downloaded" );
                    // Passing true makes stopService broadcast DLC_STOP before stopping.
                    stopService(true);
                }
            } );
        }
    }

    private void addDLCs( Intent intent )
    {
        // Expected to be a JSON array of strings, each one a serialized DLCData. For example,
        // ["x","y"] leads to two addDLC calls followed by one init.
        String dlcsData = intent.getStringExtra( "dlcsData" );
        try
        {
            JSONArray json = new JSONArray( dlcsData );
            int length = json.length();

            for( int i = 0; i < length; i++ )
            {
                String item = json.getString( i );
                DLCData data = DLCData.deserialize( item );
                dlcsElementsHandler.addDLC( data );
            }
        }
        catch( JSONException e )
        {
            // After a parse error, the entries read before the bad one stay added, and init below
            // still runs.
            Extension.warn( e.getMessage() );
            e.printStackTrace();
        }

        // Runs once per start command, after every parsed entry has been added.
        dlcsElementsHandler.init();
    }


    private void createWifiStatusReceiver()
    {
        wifiStatusReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                Extension.debug( "wifi has changed, status: %b", ConnectionStatus.isWifiEnabled( DownloaderService.this ) );

                if( dlcsElementsHandler != null )
                    dlcsElementsHandler.handleConnectionStatus();
                else
                    Extension.warn( "dlcsElementsHandler unavailable on BroadcastReceiver's onReceive method" );
            }
        };

        // The same receiver is registered for two actions; the single unregisterReceiver call in
        // onDestroy or stopService removes both registrations.
        registerReceiver( wifiStatusReceiver, new IntentFilter( WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION ) );
        registerReceiver( wifiStatusReceiver, new IntentFilter( WifiManager.NETWORK_STATE_CHANGED_ACTION ) );
    }

    public void dispatchEvent(String event, String error_message, int error_code)
    {
        // Every public overload funnels into the private six-argument form, which fills the unused
        // fields with null, or with 0 for error_code.
        dispatchEvent( event, null, null, error_message, error_code, null );
    }

    public void dispatchEvent(String event, String error_message, int error_code, String dlc_name)
    {
        // The last argument is passed in the dlcId position, so it arrives in the "dlc_id" extra.
        dispatchEvent( event, null, null, error_message, error_code, dlc_name );
    }

    public void dispatchEvent(String event, String dlc_name, String dlc_url, String dlcId)
    {
        // The URL argument fills "absolute_filename"; error_message stays null and error_code
        // stays 0.
        dispatchEvent( event, dlc_name, dlc_url, null, 0, dlcId );
    }

    private void dispatchEvent(String event, String dlcName, String dlcPath, String error_message, int error_code, String dlcId)
    {
        // The action is the event string itself. All five extras are always put, nulls included,
        // so receivers read null or 0 for fields the caller left out.
        Intent intent = new Intent( event );
        intent.putExtra( "relative_filename", dlcName );
        intent.putExtra( "absolute_filename", dlcPath );
        intent.putExtra( "error_message", error_message );
        intent.putExtra( "error_code", error_code );
        intent.putExtra( "dlc_id", dlcId );
        sendBroadcast( intent );
    }

    public void fatalError(String event, String error_message, int error_code, String dlcId)
    {
        // Both shorter overloads pass stopOnError as false, so only the seven-argument form can
        // stop the service.
        fatalError( event, error_message, error_code, null, null, dlcId, false );
    }

    public void fatalError(String event, String error_message, int error_code, String dlcName, String dlcPath, String dlcId)
    {
        fatalError( event, error_message, error_code, dlcName, dlcPath, dlcId, false );
    }

    public void fatalError(String event, String error_message, int error_code, String dlcName, String dlcPath, String dlcId, boolean stopOnError)
    {
        Extension.warn( error_message );
        dispatchEvent( event, dlcName, dlcPath, error_message, error_code, dlcId );

        // When it stops here, no DLC_STOP is sent; receivers get only the error event that was
        // just broadcast.
        if( stopOnError )
            stopService(false);
    }

    public void stopService(boolean dispatchStopEvent)
    {
        Extension.debug( "stopping downloader service" );

        // Clearing the field here means the later onDestroy call finds it null and does not
        // unregister it a second time.
        if( wifiStatusReceiver != null )
        {
            unregisterReceiver( wifiStatusReceiver );
            wifiStatusReceiver = null;
        }

        if( dispatchStopEvent )
            dispatchEvent( "com.lantatra.dlc.DLC_STOP", null, 0 );

        stopSelf();
    }
}
