/*
 * Fetches album art from the last.fm web API. GetAlbumArt builds album.getinfo or track.getinfo
 * query URLs from a song's artist, album and title and tries them in turn. GetAlbumArtFromService
 * performs each GET and reads the whole XML body, GetAlbumArtUrl cuts the image address for the
 * requested size out of it, and Util loads the image from that address. GetAlbumArt returns null
 * when no query can be built or an exception is thrown.
 */
package com.dormeria.bTunesRelease;

import android.graphics.Bitmap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public final class LastFmService
{
	/**
	 * The last.fm API key.
	 */
	private final static String _apiKey = "YOUR_LASTFM_API_KEY";
	
	/**
	 * The last.fm web services base URL.
	 */
	private final static String _serviceUrl = System.getProperty("lastfm.url", "http://ws.audioscrobbler.com/2.0/?");
	
	/**
	 * The different album art sizes available.
	 */
	public enum AlbumArtSize
	{
		/**
		 * The constant names double as the size attribute searched for in the response, through
		 * toString.
		 */
		small,
		medium,
		large,
		extralarge
	}
	
	public final static Bitmap GetAlbumArt(Song song, AlbumArtSize artSize)
	{
		try
		{
			String serviceUrl;
			boolean retry = false;
			// Order of tries: with artist and album, album.getinfo with parenthesized text
			// removed, then track.getinfo when a title exists, then album.getinfo with the full
			// album name. With no album, only track.getinfo is tried; with no artist, nothing is
			// asked and null is returned.
			if (!(song._artist.equals("")) && !(song._album.equals("")))
			{
				serviceUrl = _serviceUrl + "method=album.getinfo";
				serviceUrl += "&api_key=" + _apiKey;
				serviceUrl += "&artist=" + URLEncoder.encode(song._artist);
				// The match is greedy, so "A (x) B (y)" loses everything from the first ( to the
				// last ) and becomes "A ", trailing space kept.
				serviceUrl += "&album=" + URLEncoder.encode(song._album.replaceAll("\\({1}.*\\){1}", ""));		// Remove parenthesized text from the album title ("Album Name (Country 2001)")
				retry = true;
			}
			else
			{
				if (!(song._title.equals("")) && !(song._artist.equals("")))
				{
					serviceUrl = _serviceUrl + "method=track.getinfo";
					serviceUrl += "&api_key=" + _apiKey;
					serviceUrl += "&track=" + URLEncoder.encode(song._title);
					serviceUrl += "&artist=" + URLEncoder.encode(song._artist);
				}
				else
				{
					return null;
				}
			}
			
			Bitmap albumArt = GetAlbumArtFromService(serviceUrl, artSize);
			if (albumArt == null && retry)
			{
				if (!(song._title.equals("")) && !(song._artist.equals("")))
				{
					serviceUrl = _serviceUrl + "method=track.getinfo";
					serviceUrl += "&api_key=" + _apiKey;
					serviceUrl += "&track=" + URLEncoder.encode(song._title);
					serviceUrl += "&artist=" + URLEncoder.encode(song._artist);
					albumArt = GetAlbumArtFromService(serviceUrl, artSize);
				}
				if (albumArt == null)
				{
					serviceUrl = _serviceUrl + "method=album.getinfo";
					serviceUrl += "&api_key=" + _apiKey;
					serviceUrl += "&artist=" + URLEncoder.encode(song._artist);
					serviceUrl += "&album=" + URLEncoder.encode(song._album);
					albumArt = GetAlbumArtFromService(serviceUrl, artSize);
				}
			}
			return albumArt;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	private final static Bitmap GetAlbumArtFromService(String serviceUrl, AlbumArtSize artSize) throws ClientProtocolException, IOException
	{
		// A fresh client per request, shut down in finally so its connections are released even
		// when execute throws; that exception then reaches GetAlbumArt's catch.
		HttpClient httpClient = new DefaultHttpClient();
		String responseText;
		try
		{
			HttpGet httpGet = new HttpGet(serviceUrl);
			HttpResponse response = httpClient.execute(httpGet);
			// Failures inside GetTextFromResponse come back as an empty body rather than an
			// exception.
			responseText = GetTextFromResponse(response);
		}
		finally
		{
			httpClient.getConnectionManager().shutdown();
		}
		String albumArtUrl = GetAlbumArtUrl(responseText, artSize);
		return Util.GetImageFromUrl(albumArtUrl);
	}
	
	private final static String GetAlbumArtUrl(String responseXml, AlbumArtSize artSize)
	{
		String searchText = "<image size=\"" + artSize.toString() + "\">";
		int startIndex = responseXml.indexOf(searchText, 0);
		// An answer without that image (an album or track not found) gives no address, so the
		// caller goes on to its next query.
		if (startIndex < 0)
			return "";
		// The text between the opening tag and the next </image> is the address: <image
		// size="large">ADDR</image> yields ADDR, and an empty element yields "".
		int endIndex = responseXml.indexOf("</image>", startIndex);
		String imageUrl = responseXml.substring(startIndex + searchText.length(), endIndex);
		return imageUrl;
	}
	
	private final static String GetTextFromStream(InputStream in)
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		StringBuilder sb = new StringBuilder();
		String line = null;
		String retval = "";
		try
		{
			while ((line = reader.readLine()) != null)
			{
				// Lines are rejoined with \n; since retval is set only after the loop, a read
				// error returns "" rather than partial text.
				sb.append(line + "\n");
			}
			retval = sb.toString();
		}
		catch (Exception ex)
		{
		}
		finally
		{
			try
			{
				in.close();
			}
			catch (Exception ex)
			{
			}
		}
		return retval;
	}
	
	private final static String GetTextFromResponse(HttpResponse response)
	{
		String retval = "";
		try
		{
			retval = GetTextFromStream(response.getEntity().getContent());
		}
		catch (Exception e)
		{
		}
		return retval;
	}
	
	public final static void PerformHandshake()
	{
		
	}
}
