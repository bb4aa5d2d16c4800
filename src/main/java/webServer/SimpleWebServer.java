/*
 * Runs a small HTTP server over the list of apps given at construction. The root path returns an
 * HTML table built from that list. Three path shapes, under /apk, /icon and /obb, are matched by
 * package name against the same list before a file or image is sent. Files go out as fixed-length
 * streams with an attachment header, icons are drawn to PNG in memory, and any request that
 * matches nothing gets a 404.
 */
package webServer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.selbenex.uygulamapaylas.AppInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import fi.iki.elonen.NanoHTTPD;

/**
 * Serves a page that lists the shared apps (icon, name, version, size) with a download link for
 * each APK and its OBB files. Only the files of those apps are served.
 */
public class SimpleWebServer extends NanoHTTPD {
    /**
     * Log tag, used both for request lines and for serve errors.
     */
    private static final String TAG = "SimpleWebServer";
    private static final String MIME_APK = "application/vnd.android.package-archive";
    /**
     * Used only to read the app name string for the page title.
     */
    private final Activity act;
    /**
     * When true, incoming requests are not logged; errors are still logged.
     */
    private final boolean quiet;
    /**
     * Held by reference: the page and every lookup read this list as it is at request time.
     */
    private final List<AppInfo> apps;

    public SimpleWebServer(Activity act, int port, boolean quiet, List<AppInfo> apps) {
        super(port);
        this.act = act;
        this.quiet = quiet;
        this.apps = apps;
    }

    /**
     * NanoHTTPD calls this for each request. Every file it returns is reached through find, so a
     * path is only served if it belongs to a listed app.
     */
    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        if (!quiet)
            Log.i(TAG, session.getMethod() + " " + uri + " from " + session.getRemoteIpAddress());
        try {
            if (uri.equals("/"))
                return newFixedLengthResponse(Response.Status.OK, MIME_HTML, page());
            // A leading slash gives an empty first element: "/apk/com.x.apk" splits to ["", "apk",
            // "com.x.apk"] (length 3), and "/obb/com.x/main.obb" splits to four parts.
            String[] parts = uri.split("/");
            if (parts.length == 3 && parts[1].equals("apk") && parts[2].endsWith(".apk")) {
                // Drops the 4-character ".apk" suffix, so "com.x.apk" looks up package "com.x".
                AppInfo app = find(parts[2].substring(0, parts[2].length() - 4));
                if (app != null)
                    return file(new File(app.getPublicSourceDir()), MIME_APK);
            } else if (parts.length == 3 && parts[1].equals("icon") && parts[2].endsWith(".png")) {
                AppInfo app = find(parts[2].substring(0, parts[2].length() - 4));
                if (app != null && app.getIconNonResized() != null)
                    return icon(app.getIconNonResized());
            } else if (parts.length == 4 && parts[1].equals("obb")) {
                // The requested name is only compared with the base names of the app's own OBB
                // paths, and the file sent is the one from that list.
                AppInfo app = find(parts[2]);
                if (app != null && app.getExpansions() != null)
                    for (String obb : app.getExpansions())
                        if (new File(obb).getName().equals(parts[3]))
                            return file(new File(obb), "application/octet-stream");
            }
        } catch (IOException e) {
            // Reached when opening a file stream fails; the request is answered with a 500 instead
            // of propagating.
            Log.e(TAG, "Could not serve " + uri, e);
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, "Internal error");
        }
        // Any unknown path, unknown package or missing icon or OBB ends here.
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
    }

    /**
     * Linear scan that returns the first app with an exact package-name match, or null.
     */
    private AppInfo find(String packageName) {
        for (AppInfo app : apps)
            if (app.getPackageName().equals(packageName))
                return app;
        return null;
    }

    /**
     * Each row links to /icon/<pkg>.png, /apk/<pkg>.apk and /obb/<pkg>/<name>, the same shapes
     * that serve parses.
     */
    private String page() {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>"
                + TextUtils.htmlEncode(act.getString(com.selbenex.uygulamapaylas.R.string.app_name))
                + "</title></head><body><table>");
        for (AppInfo app : apps) {
            // Uri.encode is for the URL paths, while htmlEncode is for text shown in the page and
            // for the download attribute.
            String pkg = Uri.encode(app.getPackageName());
            String name = TextUtils.htmlEncode(app.getAppname());
            html.append("<tr><td><img src=\"/icon/").append(pkg).append(".png\" width=\"64\" height=\"64\" alt=\"\"></td><td><b>")
                    .append(name).append("</b> ").append(TextUtils.htmlEncode(app.getVersionName()))
                    .append("<br>").append(TextUtils.htmlEncode(app.getHumanreadableSize()))
                    .append("<br><a href=\"/apk/").append(pkg).append(".apk\" download=\"")
                    .append(name).append(".apk\">APK</a>");
            if (app.getExpansions() != null)
                for (String obb : app.getExpansions()) {
                    String obbName = new File(obb).getName();
                    html.append(" <a href=\"/obb/").append(pkg).append('/').append(Uri.encode(obbName))
                            .append("\" download>").append(TextUtils.htmlEncode(obbName)).append("</a>");
                }
            html.append("</td></tr>");
        }
        return html.append("</table></body></html>").toString();
    }

    /**
     * Checks isFile first, so a stale or missing path gives a 404 rather than an IOException.
     */
    private Response file(File file, String mime) throws IOException {
        if (!file.isFile())
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
        // The file length is passed so the response is sent with a Content-Length rather than
        // chunked.
        Response response = newFixedLengthResponse(Response.Status.OK, mime, new FileInputStream(file), file.length());
        response.addHeader("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
        return response;
    }

    private Response icon(Drawable drawable) {
        // Drawables without an intrinsic size report -1, and createBitmap rejects sizes below 1,
        // so each side is kept at least 1 pixel.
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        byte[] bytes = png.toByteArray();
        return newFixedLengthResponse(Response.Status.OK, "image/png", new ByteArrayInputStream(bytes), bytes.length);
    }
}
