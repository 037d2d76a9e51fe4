package com.solrator.toolkit.util.net;

import java.net.HttpURLConnection;

/**
 * Performs a POST of postData through the owner when run. As with HttpGetTask, the caller reads
 * getData or getException afterwards instead of catching anything.
 */
class HttpPostTask implements HttpSender
{
    private Exception exception;
    private HttpURLConnection connection;
    private byte[] data;
    private byte[] postData;

    private final HttpConnection owner;


    //BEGIN FUNCTION HttpPostTask::HttpPostTask(HttpConnection, HttpURLConnection, byte[])
    public HttpPostTask(
        //BEGIN ARGUMENTS :: HttpPostTask
        HttpConnection owner,
        HttpURLConnection connection,
        byte[] postData)
        //END ARGUMENTS :: HttpPostTask
    {
        //BEGIN CODE :: HttpPostTask
        this.owner = owner;
        this.exception = null;
        this.connection = connection;
        // The array reference is kept, not copied, so changes made to it before run alter what is
        // sent.
        this.postData = postData;
        //END CODE :: HttpPostTask
    }
    //END FUNCTION HTTPPOSTTASK::HttpPostTask
    
    
    //BEGIN FUNCTION HttpPostTask::run()
    public void run()
    {
        //BEGIN CODE :: run
        try
        {
            data = owner.writeAndRead(connection, postData);
        }
        catch (Exception e)
        {
            // Stored instead of propagated. Data stays null when writeAndRead fails.
            exception = e;
        }
        //END CODE :: run
    }
    //END FUNCTION HTTPPOSTTASK::RUN
    
    //BEGIN FUNCTION HttpPostTask::getException()
    Exception getException()
    {
        //BEGIN CODE :: getException
        return exception;
        //END CODE :: getException
    }
    //END FUNCTION HTTPPOSTTASK::GETEXCEPTION
    
    //BEGIN FUNCTION HttpPostTask::getData()
    public byte[] getData()
    {
        //BEGIN CODE :: getData
        return data;
        //END CODE :: getData
    }
    //END FUNCTION HTTPPOSTTASK::GETDATA
    
}
