package com.lantatra.dlc.task;

import android.os.AsyncTask;

import com.mivofen.ane.Extension;
import com.lantatra.dlc.DLC;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Appends a URL's body to a local file, or rewrites the file when the server doesn't resume it, in
 * the background and reports the result on the main thread.
 */
public class DownloadTask extends AsyncTask<String, Integer, Boolean>
{
    private String path;
    private TaskResponse callback;
    private String errorMessage;
    private int errorCode;

    public DownloadTask(String _path, TaskResponse listener)
    {
        super();
        path = _path;
        callback = listener;
    }

    @Override
    protected Boolean doInBackground(String... params)
    {
        int count;
        long total = 0;
        File file = new File( path );
        errorMessage = null;
        errorCode = 0;

        try
        {
            URL url = new URL( params[0] );
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod( "GET" );
            // Resumes from the current file length. For an empty or missing file, the header is
            // "bytes=0-".
            conn.setRequestProperty( "Range", "bytes=" + file.length() + "-" );
            conn.connect();

            // Expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if ( conn.getResponseCode() != HttpURLConnection.HTTP_OK && conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL )
            {
                Extension.debug( "Server returned HTTP " + conn.getResponseCode() + " " + conn.getResponseMessage() );
                errorCode = conn.getResponseCode();
                return false;
            }

            // this will be useful to display download percentage - might be -1:
            // server did not report the length
            InputStream input = conn.getInputStream();
            // The progress count starts at the bytes already on disk, so the percentage covers the
            // whole file.
            total = file.length();
            int fileLength;

            if( conn.getHeaderField( "Content-Range" ) != null )
            {
                // On a 206 response, the content length covers only the remaining bytes. For
                // example, 1000 bytes on disk plus 500 remaining gives 1500. The int cast limits
                // this to files under 2 GB.
                fileLength = (int) ( total + conn.getContentLength() );
            }
            else
            {
                Extension.debug( "Server doesn't support 'Content-Range. skipping bytes already downloaded before'" );
                // Without Content-Range the server sends the full body, so the file is written
                // from its start below.
                fileLength = conn.getContentLength();
                total = 0;
            }

            // download the file
            // output stream, appending only to the bytes that the server resumes from
            OutputStream output = new FileOutputStream( file, total > 0 );
            byte data[] = new byte[4096];
            while ( ( count = input.read( data ) ) != -1 )
            {
                total += count;
                output.write( data, 0, count );
                output.flush();

                // publishing the progress....
                if ( fileLength > 0 )
                    publishProgress( (int) ( ( total * 100 ) / fileLength ) );
            }

            conn.disconnect();
            output.close();
            input.close();
        }
        catch ( IOException ioe )
        {
            Extension.warn( ioe.toString() );
            // An exception may carry no message; the free space alone decides then.
            String message = String.valueOf( ioe.getMessage() );
            if( message.contains( "ENOSPC" ) || message.contains( "space" ) || file.getUsableSpace() < total )
            {
                errorMessage = "No space left on device";
                errorCode = DLC.NO_SPACE_ERROR;
            }

            return false;
        }
        catch ( Exception e )
        {
            Extension.warn( e.toString() );
            return false;
        }

        return true;
    }

    /**
     * Runs on the main thread, so the callback can touch UI or service state.
     */
    @Override
    protected void onPostExecute(Boolean result)
    {
        if( callback != null )
            callback.onCompleted( result, errorMessage, errorCode );
    }

    public interface TaskResponse
    {
        public void onCompleted(Boolean response, String errorMessage, int errorCode);
    }
}
