/*
 * Serves installed apps' icons to Picasso. A request URI with no scheme is taken as a package
 * name, and PackageManager supplies that package's icon drawable. A bitmap drawable's bitmap is
 * handed back as it is, and any other drawable is first painted into a new bitmap. An unknown
 * package becomes an IOException, so the request fails instead of crashing.
 */
package com.dortavik.apkmanager;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;

/**
 * Answers Picasso requests whose URI is a bare package name with that package's icon.
 */
public class AppIconRequestHandler extends RequestHandler {
    /**
     * Taken once from the constructor's context and reused for every load.
     */
    private final PackageManager packageManager;

    public AppIconRequestHandler(Context context) {
        packageManager = context.getPackageManager();
    }

    @Override
    public boolean canHandleRequest(Request data) {
        // A bare string such as "com.example.app" parses to a Uri without a scheme, so http,
        // content and file requests stay with Picasso's other handlers; requests made without a
        // URI are excluded.
        return data.uri != null && data.uri.getScheme() == null;
    }

    @Override
    public Result load(Request request, int networkPolicy) throws IOException {
        Drawable icon;
        try {
            // The whole URI string is used as the package name.
            icon = packageManager.getApplicationIcon(request.uri.toString());
        } catch (PackageManager.NameNotFoundException e) {
            throw new IOException(e);
        }
        if (icon instanceof BitmapDrawable) {
            // The drawable's own bitmap is returned, not a copy; DISK only tags where the result
            // came from.
            return new Result(((BitmapDrawable) icon).getBitmap(), Picasso.LoadedFrom.DISK);
        }
        // Adaptive and vector icons are drawn into a bitmap of their own size.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, icon.getIntrinsicWidth()), Math.max(1, icon.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        // Drawable bounds start empty, so without this draw would paint nothing into the bitmap.
        icon.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        icon.draw(new Canvas(bitmap));
        return new Result(bitmap, Picasso.LoadedFrom.DISK);
    }
}
