package com.dormeria.bTunesRelease;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the Last.fm web service: an HTTP server on 127.0.0.1 that answers album.getinfo
 * and track.getinfo from the covers it was given, with image addresses that point back at itself,
 * and serves those images as solid squares of the cover's colour in Last.fm's four sizes. One
 * server runs per JVM; LastFmService finds it through the "lastfm.url" system property.
 */
public final class LastFmServer implements HttpHandler
{
	private static LastFmServer _instance;
	private static final String[] _sizes = { "small", "medium", "large", "extralarge" };
	private static final int[] _pixels = { 34, 64, 174, 300 };
	private final Map<String, Integer> _albumCovers = new HashMap<String, Integer>();
	private final Map<String, String> _trackAlbums = new HashMap<String, String>();
	public final List<String> _requests = new ArrayList<String>();
	private String _baseUrl;

	public static synchronized LastFmServer Start() throws Exception
	{
		if (_instance == null)
		{
			_instance = new LastFmServer();
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", _instance);
			server.start();
			_instance._baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			System.setProperty("lastfm.url", _instance._baseUrl + "2.0/?");
		}
		_instance._albumCovers.clear();
		_instance._trackAlbums.clear();
		_instance._requests.clear();
		return _instance;
	}

	/**
	 * Gives the album a cover of the given colour.
	 */
	public synchronized void AddAlbum(String artist, String album, int rgb)
	{
		_albumCovers.put(artist + "|" + album, rgb);
	}

	/**
	 * Makes track.getinfo find the track on the album.
	 */
	public synchronized void AddTrack(String artist, String track, String album)
	{
		_trackAlbums.put(artist + "|" + track, album);
	}

	public synchronized void handle(HttpExchange exchange)
	{
		try
		{
			String path = exchange.getRequestURI().getPath();
			Map<String, String> query = new HashMap<String, String>();
			String rawQuery = exchange.getRequestURI().getRawQuery();
			for (String pair : (rawQuery == null ? "" : rawQuery).split("&"))
				if (pair.contains("="))
					query.put(pair.substring(0, pair.indexOf('=')), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
			byte[] body;
			String type = "text/xml; charset=utf-8";
			if (path.startsWith("/image/"))
			{
				// /image/<rgb>/<pixels>
				String[] parts = path.split("/");
				int pixels = Integer.parseInt(parts[3]);
				BufferedImage image = new BufferedImage(pixels, pixels, BufferedImage.TYPE_INT_RGB);
				java.awt.Graphics g = image.getGraphics();
				g.setColor(new Color(Integer.parseInt(parts[2])));
				g.fillRect(0, 0, pixels, pixels);
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				ImageIO.write(image, "png", png);
				body = png.toByteArray();
				type = "image/png";
			}
			else
			{
				_requests.add(rawQuery);
				// Only method, artist, album and track are read; api_key and every other parameter
				// are ignored here, while Last.fm rejects a request that lacks a valid key.
				String method = query.get("method");
				String artist = query.get("artist");
				String album = "album.getinfo".equals(method) ? query.get("album") : _trackAlbums.get(artist + "|" + query.get("track"));
				Integer cover = _albumCovers.get(artist + "|" + album);
				String element = "album.getinfo".equals(method) ? "album" : "track";
				StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
				if (cover == null)
					xml.append("<lfm status=\"failed\"><error code=\"6\">Not found</error></lfm>\n");
				else
				{
					// album.getinfo gets the same shape as track.getinfo, with the images inside a
					// nested album element, whereas Last.fm's album.getinfo puts them directly
					// under album.
					xml.append("<lfm status=\"ok\"><" + element + "><artist>" + artist + "</artist><album>\n");
					for (int i = 0; i < _sizes.length; i++)
						xml.append("<image size=\"" + _sizes[i] + "\">" + _baseUrl + "image/" + cover + "/" + _pixels[i] + "</image>\n");
					xml.append("</album></" + element + "></lfm>\n");
				}
				body = xml.toString().getBytes("UTF-8");
			}
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			exchange.close();
		}
	}
}
