/*
 * Deletes files in the external DLC folder that the given list marks as old, then drops their
 * cached checksums. execute sets root and walks the tree recursively from it. A file is removed
 * only when both its bare name and its path relative to root appear in the list. Each deletion
 * also removes the preference keyed by that relative path. onFinished is always called once the
 * walk ends, even if nothing matched.
 */
package com.lantatra.dlc.task;

import android.content.Context;
import android.content.SharedPreferences;

import com.mivofen.ane.Extension;
import com.lantatra.dlc.DLC;
import com.lantatra.dlc.Tools;

import java.io.File;
import java.util.List;

public class RemoveOldFilesTask implements ITask
{
    private int priority;
    private List<String> files;
    private Context context;
    /**
     * Set in execute before iterate runs, because every relative path is computed against it.
     */
    private File root;

    public RemoveOldFilesTask(Context context, List<String> files)
    {
        this.context = context;
        this.files = files;
    }

    private void iterate(File node)
    {
        String relative;

        File[] list = node.listFiles();

        // listFiles returns null for an unreadable folder or a path that is not a directory; only
        // that branch is skipped, and the walk goes on.
        if ( list == null )
        {
            Extension.warn( "%s.listFiles() returned null", node.getAbsolutePath() );
            return;
        }

        for ( File file : list )
        {
            if ( file.isDirectory() )
            {
                iterate( file );
            }
            else
            {
                relative = Tools.getRelativePath( file, root );

                // Both tests must pass: a file whose name is listed but whose relative path is
                // not, or the other way round, is kept unless the two strings are equal.
                if( files.contains( file.getName() ) && files.contains( relative ) )
                {
                    Extension.debug( relative );
                    Extension.debug( "Remove old DLC file at: %s", file.getAbsolutePath() );
                    file.delete();

                    SharedPreferences checksums = context.getSharedPreferences( DLC.DLC_PREFERENCES, Context.MODE_PRIVATE );
                    SharedPreferences.Editor editor = checksums.edit();
                    // The removed key is the root-relative path, not the bare file name.
                    editor.remove( relative );
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void execute(ITaskCallback callback)
    {
        root = Tools.getExternalDLCPath( context );
        iterate( root );
        callback.onFinished();
    }

    @Override
    public Object getData()
    {
        return null;
    }

    @Override
    public int getPriority()
    {
        return priority;
    }

    @Override
    public String getType()
    {
        return this.getClass().getName();
    }

    @Override
    public void setPriority(int value)
    {
        this.priority = value;
    }
}
