/*
 * Sends authenticated HTTP GET requests to an HP QC/ALM server through one lazily built Apache
 * HttpClient held in the httpClient field. On first use, or after a failure cleared that field,
 * execute builds a client and sends a Basic-auth login before the real request. A 200 response is
 * returned open, and the caller must close it. Other statuses close the response and throw
 * InternalErrorException, while IOExceptions discard the client and retry. close() drops the
 * client so the next call reconnects and logs in again.
 */
package com.soldara.raven.hpqcimport.connector;

import com.google.common.base.Preconditions;
import com.soldara.raven.hpqcimport.exception.HttpConnectionException;
import com.soldara.raven.hpqcimport.exception.ImportException;
import com.soldara.raven.hpqcimport.exception.InternalErrorException;
import com.soldara.raven.hpqcimport.exception.InvalidLoginException;

import java.io.Closeable;
import java.io.IOException;

import javax.annotation.Nullable;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class QCConnection implements Closeable
{
    private static final Logger LOG = LoggerFactory.getLogger(QCConnection.class);

    /**
     * Counts total attempts, not extra ones: the loop runs with the counter at 1 through 5.
     */
    private static final int MAX_CONNECTION_RETRIES = 5;
    /**
     * The timeouts are in milliseconds: 5 s to connect, 10 s to get a pooled connection and 15 s
     * of socket inactivity.
     */
    private static final int CONNECTION_TIMEOUT = 5000;
    private static final int REQUEST_TIMEOUT = 10000;
    private static final int SOCKET_TIMEOUT = 15000;

    /**
     * Null means not connected or not logged in; execute fills it and close resets it.
     */
    private CloseableHttpClient httpClient;

    private final String loginURL;
    private final String username;
    private final String password;

    QCConnection(@Nullable String loginURL, @Nullable String username, @Nullable String password)
    {
        this.loginURL = loginURL;
        this.username = username;
        this.password = password;
    }

    /**
     * Closes the active http connection if any
     */
    @Override
    public void close()
    {
        // closeQuietly ignores a null client and any IOException, so close can be called
        // repeatedly.
        IOUtils.closeQuietly(httpClient);
        httpClient = null;
    }

    /**
     * The returned response is open; the caller must close it to release the connection.
     */
    CloseableHttpResponse getHttpResponse(String url, String acceptType) throws ImportException
    {
        HttpGet get = new HttpGet(url);
        get.addHeader("Accept", acceptType);
        return httpGetResponse(get);
    }


    private CloseableHttpResponse httpGetResponse(HttpGet get) throws ImportException
    {
        CloseableHttpResponse response = execute(get);
        // Only exactly 200 is accepted; any other 2xx code also fails.
        if (200 == response.getStatusLine().getStatusCode())
        {
            return response;
        }
        // Closed here because the caller never receives this response.
        IOUtils.closeQuietly(response);
        throw new InternalErrorException(response.getStatusLine().getStatusCode() + " : Failed to execute http request.");
    }


    private CloseableHttpResponse execute(HttpGet get) throws ImportException
    {
        int numberRetries = 0;
        while (++numberRetries <= MAX_CONNECTION_RETRIES)
        {
            try
            {
                // Login runs once per new client, not once per request.
                if (null == httpClient)
                {
                    httpClient = connect();
                    if (!login())
                    {
                        // Clearing the client makes a later call start from scratch.
                        // InvalidLoginException is not an IOException, so it leaves the loop
                        // without a retry.
                        close();
                        throw new InvalidLoginException("Invalid credentials");
                    }
                }
                return httpClient.execute(get);
            } catch (IOException ex)
            {
                LOG.warn("Connection retry {} of {}.", numberRetries, MAX_CONNECTION_RETRIES);
                close();
            }
        }
        // Reached only after all five attempts threw IOException.
        throw new HttpConnectionException("Max connections retries reached.");
    }

    private CloseableHttpClient connect() throws HttpConnectionException
    {
        try
        {
            // Uses the JVM's default SSL context and hostname verification.
            SSLConnectionSocketFactory sslsf = SSLConnectionSocketFactory.getSocketFactory();
            RequestConfig requestConfig = RequestConfig.custom()
                    .setConnectTimeout(CONNECTION_TIMEOUT)
                    .setConnectionRequestTimeout(REQUEST_TIMEOUT)
                    .setSocketTimeout(SOCKET_TIMEOUT)
                    .build();
            return HttpClients.custom().setSSLSocketFactory(sslsf).setDefaultRequestConfig(requestConfig).build();

        } catch (Exception e)
        {
            LOG.error("Failed to create HP QC/ALM client.", e);
            throw new HttpConnectionException("Failed to create HP QC/ALM client");
        }
    }

    private boolean login() throws IOException
    {
        // connect must have run first, and execute guarantees this.
        Preconditions.checkNotNull(httpClient, "http client must be not null");
        HttpGet get = new HttpGet(loginURL);
        // The credentials are encoded as Base64 of "username:password", using the platform default
        // charset for the bytes.
        String encodedCredentials = Base64.encodeBase64String((username + ":" + password).getBytes());
        get.setHeader("Authorization", "Basic " + encodedCredentials);
        CloseableHttpResponse response = httpClient.execute(get);
        try
        {
            // Any session cookies the server sets stay in the client's default cookie store for
            // the later requests. The finally block always releases the login response.
            return response.getStatusLine().getStatusCode() == 200;
        } finally
        {
            IOUtils.closeQuietly(response);
        }
    }
}
