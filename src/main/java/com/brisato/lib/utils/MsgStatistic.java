/*
 * Keeps a device id and a queue of message operation records in two shared-preference stores, and
 * uploads the queue through a network core it listens to. Construction of the singleton looks for
 * a device id in a stored gid, then in the app's own package unit, and only then asks the server
 * through requestGid. recordOperation appends entries to a JSON array stored under "oplist", and
 * sendStatistics posts that array with the gid. The network callback removes the sent entries
 * after a successful upload, stores ids returned by id requests, and clears the sending flag that
 * throttles requestGid.
 */
package com.brisato.lib.utils;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.brisato.lib.controller.GlobalLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MsgStatistic implements NetworkTaskListener {

    /**
     * Shared instance; exit() resets it so the next getInstance call builds a new one.
     */
    private static MsgStatistic instance = null;

    /**
     * Only the first call's arguments are used; later calls return the existing instance and
     * ignore theirs.
     */
    public static synchronized MsgStatistic getInstance( Context context, Handler handler, PushDataInfoManager provider ) {
        if ( instance == null ) {
            instance = new MsgStatistic( context, handler, provider );
        }
        return instance;
    }

    private SharedPrefsHelper statStorage = null;
    private SharedPrefsHelper deviceStorage = null;
    private NetworkCore statSender = null;
    /**
     * Set when an id request reports sub-status 11 and cleared on sub-status 0 or -1; while set,
     * requestGid sends nothing.
     */
    private boolean sending = false;
    private Context mContext = null;
    private PushDataInfoManager pkgProvider = null;

    private MsgStatistic( Context context, Handler handler, PushDataInfoManager provider ) {
        mContext = context;
        statStorage = new SharedPrefsHelper( context, "msg_statistic" );
        deviceStorage = new SharedPrefsHelper( context, "device_id" );
        pkgProvider = provider;
        statSender = NetworkCore.create( handler, context );
        ( (NetworkCoreBase)statSender ).addTaskListener( this );
        // A stored gid above zero is copied as the device id; otherwise the own unit's gid is
        // tried, and a request is sent only if neither gives a valid id.
        if ( !isValidId( deviceStorage.getStringOrDefault( "device_id", null ) ) ) {
            long gid = statStorage.getLong( "gid" );
            if ( gid > 0 ) {
                deviceStorage.putString( "device_id", gid + "" );
            } else {
                PushPkgUnit pkgUnit = pkgProvider.getPkgUnit( null );
                if ( pkgUnit != null ) {
                    String did = pkgUnit.getGid();
                    if ( isValidId( did ) ) {
                        deviceStorage.putString( "device_id", did + "" );
                        // Returning here skips the server request because the unit already
                        // supplied a valid id.
                        return;
                    }
                }
                requestGid();
            }

        }
    }

    /**
     * A DeviceId value is cached only when longer than three characters, so a shorter or null one
     * is fetched again on every call.
     */
    private String getUuid() {
        String uuid = deviceStorage.getStringOrDefault( "uuid", null );
        if ( uuid == null ) {
            uuid = DeviceId.getDeviceId( mContext );
            if ( uuid != null && uuid.length() > 3 ) {
                deviceStorage.putString( "uuid", uuid );
            }
        }
        return uuid;
    }

    // Rejects empty ids and placeholder values such as "-1", "null" and "unknown".
    private static boolean isValidId( String id ) {
        return id != null && id.length() != 0 && !id.equals( "-1" ) && !id.equals( "null" ) && !id.equals( "unknown" );
    }

    /**
     * For the app's own package the request goes through requestGid and its throttle; for another
     * package an id is generated directly unless its gid parses as a positive number, so "42"
     * returns early while "0" or "abc" triggers generation.
     */
    public final void onPkgUnitChanged( PushPkgUnit unit ) {
        if ( unit != null ) {
            String pkn = unit.packageName;
            if ( TextUtils.equals( mContext.getPackageName(), pkn ) ) {
                requestGid();
            } else {
                String did = unit.getGid();
                if ( did != null ) {
                    try {
                        if ( Long.parseLong( did ) > 0 ) {
                            return;
                        }
                    } catch ( Exception e ) {

                    }
                }
                if ( statSender != null ) {
                    statSender.generateId( getUuid(), unit );
                }
            }
        }
    }

    public final void recordOperation( long mid, int optype ) {

        synchronized ( statStorage ) {
            String oplist = statStorage.getString( "oplist" );
            if ( oplist == null ) {
                oplist = "";
            }
            JSONArray jarr;
            try {
                // An empty or one-character stored value starts a fresh array instead of being
                // parsed.
                if ( oplist == null || oplist.length() <= 1 ) {
                    jarr = new JSONArray();
                } else {
                    jarr = new JSONArray( oplist );
                }

                // keep only the most recent entries
                if ( jarr.length() > 49 ) {
                    JSONArray arr = new JSONArray();
                    // With 60 stored entries this copies indexes 11 to 59, which is 49 entries, so
                    // the list holds at most 50 once the new entry is added.
                    for ( int i = jarr.length() - 50 + 1; i < jarr.length() && i >= 0; i++ ) {
                        arr.put( jarr.get( i ) );
                    }
                    jarr = arr;
                }
                JSONObject jobj = new JSONObject();
                jobj.put( "mid", mid );
                jobj.put( "op", optype );
                jobj.put( "time", System.currentTimeMillis() );
                jarr.put( jobj );
                GlobalLog.v( "SAVE STAT: " + jarr.toString() );

                // Entering the same monitor again is allowed because Java locks are reentrant.
                synchronized ( statStorage ) {
                    statStorage.putString( "oplist", jarr.toString() );
                }
            } catch ( JSONException e ) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Static, so the throttle time survives exit() and the creation of a new instance.
     */
    private static long lastSendTime = 0;

    public final void requestGid() {
        if ( !isValidId( deviceStorage.getStringOrDefault( "device_id", null ) ) ) {
            PushPkgUnit unit = pkgProvider.getPkgUnit( null );
            String uuid = getUuid();
            // Sends at most once every 180000 ms (three minutes) and never while an earlier
            // request is marked as sending.
            if ( !sending && System.currentTimeMillis() - lastSendTime > 60000 * 3 ) {
                lastSendTime = System.currentTimeMillis();
                statSender.generateId( uuid, unit );
            }
        }
    }

    /**
     * Returns the stored device id when it is valid, otherwise the uuid obtained the same way as
     * in getUuid, which can be null.
     */
    public final String getDeviceId() {
        String deviceId = deviceStorage.getStringOrDefault( "device_id", null );
        if ( !isValidId( deviceId ) ) {
            deviceId = deviceStorage.getStringOrDefault( "uuid", null );
            if ( deviceId == null ) {
                deviceId = DeviceId.getDeviceId( mContext );
                if ( deviceId != null && deviceId.length() > 3 ) {
                    deviceStorage.putString( "uuid", deviceId );
                }
            }
        }
        return deviceId;
    }

    public final void sendStatistics() {
        long gid = statStorage.getLong( "gid" );
        // Only a negative stored gid discards the queue; a gid of zero still goes on to send.
        if ( gid < 0 ) {
            GlobalLog.e( "CANNOT GET GID SO ABANDON STAT" );
            statStorage.putString( "oplist", "" );
        } else {
            if ( statSender == null ) {
                return;
            }

            String uuid = getUuid();

            if ( uuid == null ) {
                uuid = null;
            }
            String str = statStorage.getString( "oplist" );
            if ( str == null || str.length() == 0 ) {
                return;
            }
            PushPkgUnit unit = pkgProvider.getPkgUnit( null );
            if ( unit == null ) {
                GlobalLog.e( "SELF UNIT IS NULL" );
                return;
            }
            GlobalLog.d( "SEND STAT MSG: " + gid );
            // The queue is left in place here and is trimmed only by the upload success callback,
            // so a failed upload keeps the entries for a later call.
            statSender.sendMessage( gid, str, unit, uuid );
        }

    }

    public final void exit() {
        if ( statSender != null ) {
            statSender.removeTaskListener( this );
            statSender = null;
        }
        instance = null;
    }

    /**
     * Main status 5 is handled as an id result and 6 as an upload result; sub-status 11 sets
     * sending, while 0 (success) and -1 (failure) clear it.
     */
    @Override
    public final void onNetworkTaskStateChanged( int mainStatus, String request, int subStatus, NetworkTask task ) {
        if ( mainStatus == 5 ) {
            switch ( subStatus ) {
            case 11:
                sending = true;
                break;
            case 0:
                sending = false;
                try {
                    JSONObject json = new JSONObject( task.getResult() );
                    PushPkgUnit unit = null;
                    // The attached unit tells which package the returned id belongs to.
                    if ( task.attach != null ) {
                        unit = (PushPkgUnit)task.attach;
                    }
                    String did = json.optString( "id", null );
                    if ( did != null ) {
                        if ( statStorage == null ) {
                            return;
                        }
                        if ( unit != null ) {
                            // Every returned id is set on its unit, but only the app's own package
                            // updates the stored device id and gid.
                            unit.setGid( did + "" );
                            String pkn = unit.packageName;
                            if ( TextUtils.equals( mContext.getPackageName(), pkn ) ) {
                                Log.v( "MsgStatisic", "GET GID0: " + did );
                                deviceStorage.putString( "device_id", did + "" );
                                try {
                                    long gid = Long.parseLong( did );
                                    // device_id keeps the raw string, while gid is stored only
                                    // when the id is numeric and positive.
                                    if ( gid > 0 ) {
                                        statStorage.putLong( "gid", gid );
                                    }
                                } catch ( Exception e ) {
                                }
                            }
                        } else {
                            // With no attached unit, the id is taken as this device's own.
                            Log.v( "MsgStatisic", "GET GID1: " + did );
                            deviceStorage.putString( "device_id", did + "" );
                            try {
                                long gid = Long.parseLong( did );
                                if ( gid > 0 ) {
                                    statStorage.putLong( "gid", gid );
                                }
                            } catch ( Exception e ) {
                            }
                        }

                    }
                } catch ( JSONException e ) {
                    e.printStackTrace();
                }
                break;
            case -1:
                sending = false;
                Log.v( "MsgStatisic", "GET GID FAILED" );
                break;
            }
        } else if ( mainStatus == 6 ) {
            switch ( subStatus ) {
            case 0:
                synchronized ( statStorage ) {
                    // only the entries that were sent are removed; those recorded meanwhile stay
                    String sent = task.getPara( "jsonStr" );
                    String oplist = statStorage.getString( "oplist" );
                    JSONArray rest = new JSONArray();
                    try {
                        JSONArray jarr = new JSONArray( oplist );
                        for ( int i = 0; sent != null && i < jarr.length(); i++ ) {
                            // Entries are matched by substring against the sent JSON text, so an
                            // entry is dropped whenever its serialized form appears anywhere in
                            // what was sent.
                            if ( !sent.contains( jarr.get( i ).toString() ) ) {
                                rest.put( jarr.get( i ) );
                            }
                        }
                    } catch ( Exception e ) {
                    }
                    // If the sent parameter is null or the stored list fails to parse, rest stays
                    // empty and the whole queue is cleared.
                    statStorage.putString( "oplist", rest.length() > 0 ? rest.toString() : "" );
                    Log.v( "MsgStatisic", "STATISTIC SUCC" );
                }
                break;
            }
        }

    }
}
