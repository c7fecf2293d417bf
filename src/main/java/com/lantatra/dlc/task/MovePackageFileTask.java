/*
 * Copies one file from the app package's assets into the external DLC folder under the same
 * relative name, unless a file is already there. onFinished is called on every path, including an
 * I/O failure, which only shows up as a warning in the log.
 */
package com.lantatra.dlc.task;

import android.content.Context;

import com.mivofen.ane.Extension;
import com.lantatra.dlc.Tools;

import java.io.File;
import java.io.IOException;

public class MovePackageFileTask implements ITask
{
    private int priority;
    private String filename;
    private Context context;

    public MovePackageFileTask(Context context, String filename)
    {
        this.context = context;
        this.filename = filename;
    }

    public void setContext(Context context)
    {
    }

    @Override
    public void execute(ITaskCallback callback)
    {
        try
        {
            // Finding an existing file counts as success, so a copy made earlier is never
            // overwritten.
            File dlcFile = new File( Tools.getExternalDLCPath( context ), filename );
            if ( dlcFile.exists() )
            {
                Extension.debug( "Can't move package file %s, already exists at %s", filename, dlcFile.getAbsolutePath() );
                callback.onFinished();
                return;
            }

            // Creates parent folders so that asset names with subfolders can be copied.
            dlcFile.getParentFile().mkdirs();
            Tools.copyFile( context.getAssets().open( filename ), dlcFile, true );

            Extension.debug( "Moved file %s from package to %s", filename, dlcFile.getAbsolutePath() );
        }
        catch ( IOException e )
        {
            Extension.warn( "Can't move package file %s to DLC folder. %s", filename, e.getMessage() );
        }

        callback.onFinished();
    }

    public Object getData()
    {
        return null;
    }

    @Override
    public int getPriority()
    {
        return priority;
    }

    public String getType()
    {
        // Returns the fully qualified class name, unlike DownloadFileTask, which returns a fixed
        // TYPE constant.
        return this.getClass().getName();
    }

    @Override
    public void setPriority(int value)
    {
        priority = value;
    }
}
