/*
 * Makes sure one DLC file exists under storePath and reports the outcome through the task
 * callback. execute first checks that both the final path and the temporary path stay inside their
 * folders. It returns early if the file is already present and not forced, or if there is no
 * context, or if Wi-Fi is off and cellular data is not allowed. Otherwise it downloads with
 * DownloadTask into tmpPath as filename plus ".download", compares the optional checksum, moves
 * the file into storePath and caches the checksum. Each run ends in one onFinished or onError
 * call.
 */
package com.lantatra.dlc.task;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.mivofen.ane.Extension;
import com.lantatra.dlc.DLC;
import com.lantatra.dlc.Tools;
import com.lantatra.dlc.connection.ConnectionStatus;

import java.io.File;
import java.io.IOException;

public class DownloadFileTask implements ITask
{
    public static final String TYPE = "DownloadFile";
    private String filename;
    private String dlcUrl;
    private String storePath;
    private String tmpPath;
    private String checksum;
    private Context context;
    /**
     * No constructor sets it, so it stays 0 until setPriority is called.
     */
    private int priority;
    private boolean forceDownload;

    /**
     * When false, a download may only start while Wi-Fi is enabled.
     */
    private final boolean canUseCellularData;

    public DownloadFileTask(Context context, String filename, String dlcUrl, String storePath, String tmpPath, String checksum, boolean canUseCellularData)
    {
        // forceDownload is false, so an existing readable file makes execute finish without
        // downloading.
        this( context, filename, dlcUrl, storePath, tmpPath, checksum, false, canUseCellularData );
    }
    
    public DownloadFileTask(Context context, String filename, String dlcUrl, String storePath, String tmpPath, String checksum, boolean forceDownload, boolean canUseCellularData)
    {
        this.context = context;
        this.storePath = storePath;
        this.tmpPath = tmpPath;
        this.filename = filename;
        this.dlcUrl = dlcUrl;
        this.checksum = checksum;
        this.forceDownload = forceDownload;
        this.canUseCellularData = canUseCellularData;
    }

    /**
     * Only checks that the file exists and is readable; the checksum is not compared on this path.
     */
    private boolean fileDownloaded()
    {
        File file = new File( storePath, filename );
        return file.exists() && file.canRead();
    }

    private String getTempName()
    {
        // For example, "packs/a.zip" becomes "packs/a.zip.download", resolved under tmpPath.
        return filename + ".download";
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the prefix test. For example, base
     * "/d/dlc" with name "../x" gives "/d/x", which does not start with "/d/dlc/", so it returns
     * false. Adding the separator keeps "/d/dlc2/x" from matching "/d/dlc". An IOException also
     * returns false, which rejects the name.
     */
    private static boolean isInsideFolder(String base, String name)
    {
        try
        {
            String basePath = new File( base, "." ).getCanonicalPath();
            String target = new File( base, name ).getCanonicalPath();
            String prefix = basePath.endsWith( File.separator ) ? basePath : basePath + File.separator;
            return target.startsWith( prefix );
        }
        catch ( IOException e )
        {
            return false;
        }
    }

    private void persistFile()
    {
        File tmpFile = new File( tmpPath, getTempName() );
        File dest = new File( storePath, filename );

        // Removing the old file first lets a forced download replace it; the mkdirs call that
        // follows creates folders for nested filenames.
        if (dest.exists())
            dest.delete();

        dest.getParentFile().mkdirs();
        Tools.moveFile( tmpFile, dest );

        Extension.debug( "dlc - %s persist file done at %s", filename, storePath );
    }

    private void updateCachedChecksum()
    {
        if (checksum == null)
            return;

        SharedPreferences checksums = context.getSharedPreferences( DLC.DLC_PREFERENCES, Context.MODE_PRIVATE );
        SharedPreferences.Editor editor = checksums.edit();
        // The checksum is stored under the filename in the DLC preferences; commit writes it
        // before the task reports that it finished.
        editor.putString( filename, checksum );
        editor.commit();
    }

    @Override
    @SuppressLint( "DefaultLocale" )
    public void execute(final ITaskCallback callback)
    {
        // This runs before any file access, so an escaping name such as "../x" never touches the
        // disk and fails with code -1.
        if ( filename == null || !isInsideFolder( storePath, filename ) || !isInsideFolder( tmpPath, getTempName() ) )
        {
            Extension.warn( "dlc - invalid filename: %s", filename );
            callback.onError( "Invalid filename", -1 );
            return;
        }

        if ( !forceDownload && fileDownloaded() )
        {
            callback.onFinished();
            return;
        }

        Extension.debug( "dlc - %s doesn't exist locally, downloading...", filename );
        
        if (context == null)
        {
            Extension.debug( "dlc - context not defined" );
            callback.onError( "Context is null", DLC.NO_CONTEXT_ERROR );
            return;
        }
        
        if (!ConnectionStatus.isWifiEnabled(context) && !canUseCellularData)
        {
            Extension.debug( "dlc - wifi connection is not available" );
            callback.onError( "Wifi connection not available", DLC.NO_WIFI_ERROR );
            return;
        }

        // Deleting a leftover temp file below makes its length 0, so DownloadTask asks for
        // "bytes=0-" and fetches the whole body.
        final File file = new File( tmpPath, getTempName() );
        file.getParentFile().mkdirs();

        if ( file.exists() )
            file.delete();

        DownloadTask task = new DownloadTask( file.getAbsolutePath(), new DownloadTask.TaskResponse()
        {
            @Override
            public void onCompleted(Boolean success, String errorMsg, int errorCode)
            {
                // It starts as true, so a task created without an expected checksum accepts any
                // downloaded content.
                boolean checksumOk = true;
                String calculatedChecksum = null;

                Extension.debug( "dlc - %s completed. response: %s", filename, success.toString() );

                if( success && file.exists() && file.canRead() )
                {
                    try
                    {
                        if ( checksum != null )
                        {
                            calculatedChecksum = Tools.getChecksum( Tools.fileToByteArray( file ) );
                            // The comparison ignores case, so "ABC1" matches "abc1".
                            checksumOk = checksum.toLowerCase().equals( calculatedChecksum.toLowerCase() );
                        }

                        if( checksumOk )
                        {
                            persistFile();
                            updateCachedChecksum();
                            callback.onFinished();
                            return;
                        }
                        else
                        {
                            Extension.debug( "wrong checksum. current: %s, expected: %s", calculatedChecksum, checksum );
                        }
                    }
                    catch ( OutOfMemoryError e )
                    {
                        errorMsg = "No space left on device";
                        errorCode = DLC.NO_SPACE_ERROR;
                        Extension.debug( e.toString() );
                    }
                    catch (IOException ioe)
                    {
                        Extension.warn( ioe.toString() );
                    }

                }

                // This is reached on a failed download, a checksum mismatch or an I/O error. A
                // mismatch passes DownloadTask's success values along, which are a null message
                // and code 0.
                callback.onError( errorMsg, errorCode );
            }
        });

        // The call returns at once, and onCompleted runs later on the main thread.
        task.execute(dlcUrl);
    }

    @Override
    public Object getData()
    {
        // Returns the target path whether or not the file exists yet.
        return new File( storePath, filename );
    }

    public String getFilename()
    {
        return filename;
    }

    @Override
    public int getPriority()
    {
        return priority;
    }

    @Override
    public String getType()
    {
        return TYPE;
    }

    @Override
    public void setPriority(int value)
    {
        this.priority = value;
    }
}
