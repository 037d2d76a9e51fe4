package com.solrator.toolkit.util.net;

import java.net.HttpURLConnection;

/**
 * Performs a GET through the owner when run. The outcome is kept rather than thrown: after run,
 * exactly one of data or exception is set, unless fetchFromConnection returned null.
 */
class HttpGetTask implements HttpSender
{
    private Exception exception;
    private HttpURLConnection connection;
    private byte[] data;

    private final HttpConnection owner;


    //BEGIN FUNCTION HttpGetTask::HttpGetTask(HttpConnection, HttpURLConnection)
    public HttpGetTask(
        //BEGIN ARGUMENTS :: HttpGetTask
        HttpConnection owner,
        HttpURLConnection connection)
        //END ARGUMENTS :: HttpGetTask
    {
        //BEGIN CODE :: HttpGetTask
        this.owner = owner;
        this.exception = null;
        this.connection = connection;
        //END CODE :: HttpGetTask
    }
    //END FUNCTION HTTPGETTASK::HttpGetTask
    
    
    //BEGIN FUNCTION HttpGetTask::run()
    public void run()
    {
        //BEGIN CODE :: run
        try
        {
            data = owner.fetchFromConnection(connection);
        }
        catch (Exception e)
        {
            // Stored instead of propagated so the caller can report it after the task ends. Data
            // stays null in this case.
            exception = e;
        }
        //END CODE :: run
    }
    //END FUNCTION HTTPGETTASK::RUN
    
    //BEGIN FUNCTION HttpGetTask::getException()
    Exception getException()
    {
        //BEGIN CODE :: getException
        return exception;
        //END CODE :: getException
    }
    //END FUNCTION HTTPGETTASK::GETEXCEPTION
    
    //BEGIN FUNCTION HttpGetTask::getData()
    public byte[] getData()
    {
        //BEGIN CODE :: getData
        return data;
        //END CODE :: getData
    }
    //END FUNCTION HTTPGETTASK::GETDATA
    
}
