/*
 * Shows a grid of thumbnail buttons. The leading positions show built-in drawables whose resource
 * ids are the adapter items, and the last uris.size() positions show images from content uris.
 * Each uncached custom position is loaded on its own background thread, either from a scaled copy
 * in app storage or by decoding the source at reduced size and saving it there. The result is kept
 * in drawableCache. applyDrawable posts every change to the button and drops it when the holder
 * has since been rebound to another position. The selected position gets a highlight color.
 */
package com.norravel.custombluetoothcontroller;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import resources.ColorIds;
import resources.DrawableIds;
import resources.LayoutIds;
import resources.ViewIds;

//Adapter showing built-in drawables followed by thumbnails of custom image uris

class ThumbnailAdapter extends ArrayAdapter {

    /**
     * Position records which item the recycled row currently shows, so late results for an old
     * position are ignored.
     */
    private static class ThumbnailHolder {
        Button button;
        int position;
    }

    Activity activity;
    /**
     * Null means no position is highlighted.
     */
    Integer selectedPosition;
    SharedPreferences prefs;

    ArrayList uris;
    /**
     * One slot per uri, all null at first. Null means not yet loaded, and a failed load stores
     * errorDrawable so it is not retried.
     */
    ArrayList drawableCache;

    Drawable errorDrawable;
    Drawable placeholderDrawable;
    File thumbnailDir;

    ThumbnailAdapter(Context context, ArrayList thumbnails, ArrayList uris, Integer selectedPosition) {
        super(context, LayoutIds.thumbnailItem, thumbnails);

        this.selectedPosition = selectedPosition;
        this.uris = uris;
        this.drawableCache = new ArrayList<>(Arrays.asList(new Drawable[uris.size()]));

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The cast requires the context to be an Activity.
        activity = (Activity) context;

        placeholderDrawable = ResourcesCompat.getDrawable(getContext().getResources(), DrawableIds.placeholder, getContext().getTheme());
        errorDrawable = ResourcesCompat.getDrawable(getContext().getResources(), DrawableIds.errorThumbnail, getContext().getTheme());
        thumbnailDir = new File(getContext().getFilesDir(), "thumbnails");

        // If the thumbnails subdirectory cannot be created, thumbnails go straight into the files
        // directory.
        if (!thumbnailDir.exists()) {
            try {
                if (!thumbnailDir.mkdir()) {
                    thumbnailDir = new File(getContext().getFilesDir(), "");
                }
            }
            catch (SecurityException ignored) {
                thumbnailDir = new File(getContext().getFilesDir(), "");
            }
        }
    }

    /**
     * Scales by the physical horizontal dpi over 160, not by the display density; for an xdpi of
     * 480, 36 dp gives 108 px.
     */
    public int dpToPx(float dp) {
        return Math.round(dp*(getContext().getResources().getDisplayMetrics().xdpi/ DisplayMetrics.DENSITY_DEFAULT));
    }

    void applyDrawable(final ThumbnailHolder holder, final Drawable drawable, final int position) {
        // Skips drawables for a position the holder no longer shows. post applies the change on
        // the UI thread, which the loading thread requires.
        if (position == holder.position) {
            holder.button.post(new Runnable() {
                @Override
                public void run() {
                    holder.button.setBackground(drawable);
                }
            });
        }
    }

    void setSelectedPosition(Integer pos) {
        selectedPosition = pos;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ThumbnailHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).
                    inflate(LayoutIds.thumbnailItem, parent, false);
            holder = new ThumbnailHolder();
            holder.button = convertView.findViewById(ViewIds.thumbnailButton);
            convertView.setTag(holder);
        }
        else {
            holder = (ThumbnailHolder) convertView.getTag();
            // A recycled row is reset to no highlight and the placeholder before it is rebound.
            convertView.setBackgroundColor(Color.TRANSPARENT);
            holder.position = position;
            applyDrawable(holder, placeholderDrawable, position);
        }

        holder.position = position;


        if (selectedPosition != null && position == selectedPosition) {
            convertView.setBackgroundColor(ContextCompat.getColor(getContext(), ColorIds.selectedBackground));
        }

        // Custom items occupy the last uris.size() positions. With 10 items and 3 uris, positions
        // 7 to 9 map to uris 0 to 2 through position - getCount() + uris.size().
        if (position >= getCount() - uris.size()) { //custom files
            if (drawableCache.get(position - getCount() + uris.size()) == null) {

                //show placeholder until the thumbnail is loaded
                applyDrawable(holder, placeholderDrawable, position);

                final Uri sourceUri = Uri.parse((String) uris.get(position - getCount() + uris.size()));
                final ThumbnailHolder finalHolder = holder;
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Drawable result;
                        String fileName;

                        // The cached file is named by the first five characters of the uri's MD5
                        // hex. If no hash is returned, the display name from the content provider
                        // is used instead.
                        String md5Name = Utils.md5Hex((String) uris.get(position - getCount() + uris.size()));
                        if (md5Name != null) {
                            fileName = md5Name.substring(0, 5) + ".jpg";
                        }
                        else {

                            Cursor cursor = null;
                            try {
                                cursor = getContext().getContentResolver().query(sourceUri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
                            } catch (SecurityException ignored) {

                            }
                            // Without a display name there is no file name, so the error thumbnail
                            // is cached and shown.
                            if (cursor != null && cursor.moveToFirst()) {

                                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                                cursor.moveToFirst();

                                fileName = cursor.getString(nameIndex);
                                cursor.close();
                            } else {
                                if (cursor != null) cursor.close();
                                drawableCache.set(position - getCount() + uris.size(), errorDrawable);
                                applyDrawable(finalHolder, errorDrawable, position);
                                return;
                            }
                        }

                        //check file exists
                        try {
                            // Opening the source once confirms it is still readable before any
                            // cached copy is used; a failure marks the item as an error.
                            InputStream inputStream = getContext().getContentResolver().openInputStream(sourceUri);
                            if (inputStream != null) {
                                inputStream.close();
                            }
                        }
                        catch (Exception ignored) {
                            drawableCache.set(position - getCount() + uris.size(), errorDrawable);
                            applyDrawable(finalHolder, errorDrawable, position);
                            return;
                        }



                        Uri thumbnailUri = Uri.fromFile(new File(thumbnailDir, fileName));

                        //if file exists in storage, use it instead
                        try {
                            // A previously saved thumbnail is used when it opens; if opening
                            // throws, the source is decoded instead.
                            InputStream thumbnailStream = getContext().getContentResolver().openInputStream(thumbnailUri);
                            result = Drawable.createFromStream(thumbnailStream, fileName);
                            thumbnailStream.close();
                        }
                        catch (Exception ignored) {

                            //create scaled drawable
                            int desiredSize = dpToPx(36f);
                            try {
                                InputStream inputStream = getContext().getContentResolver().openInputStream(sourceUri);

                                BitmapFactory.Options options = new BitmapFactory.Options();
                                // The first pass reads only the image size, without allocating
                                // pixels.
                                options.inJustDecodeBounds = true;

                                BitmapFactory.decodeStream(inputStream, null, options);
                                inputStream.close();

                                // The sample size is the smaller of the two ratios to the target.
                                // A 1000x600 image with a 108 px target gives 9 and 5, so 5. An
                                // image smaller than the target gives 0, which the decoder treats
                                // as no reduction.
                                int widthReduced = options.outWidth / desiredSize;
                                int heightReduced = options.outHeight / desiredSize;

                                int minReduced = widthReduced < heightReduced ? widthReduced : heightReduced;

                                options.inJustDecodeBounds = false;
                                options.inSampleSize = minReduced;

                                // The bounds pass consumed the stream, so it is reopened for the
                                // real decode.
                                inputStream = getContext().getContentResolver().openInputStream(sourceUri);

                                Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                                inputStream.close();
                                result = new BitmapDrawable(getContext().getResources(), bitmap);



                                //write the scaled thumbnail to storage
                                File output = new File(thumbnailDir, fileName);
                                // The scaled bitmap is saved as PNG under the chosen name so later
                                // loads skip decoding.
                                FileOutputStream fileOut = new FileOutputStream(output);



                                try {
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOut);

                                    fileOut.flush();
                                } finally {
                                    fileOut.close();
                                }
                            }
                            catch (Exception e) {
                                // Any decode or write failure shows the error thumbnail, which is
                                // then cached.
                                result = errorDrawable;
                            }
                        }

                        //modify drawable cache and draw
                        drawableCache.set(position - getCount() + uris.size(), result);
                        // The holder may have been rebound while loading; the result stays cached
                        // for when the position is shown again.
                        if (finalHolder.position == position) {
                            applyDrawable(finalHolder, result, position);
                        }
                    }
                });

                t.start();

                // Returns at once; the thread fills in the drawable later.
                return convertView;


            }
            else {
                applyDrawable(holder, (Drawable) drawableCache.get(position - getCount() + uris.size()), position);
            }
        }
        else {
            // Built-in items are drawable resource ids.
            Integer itemResID = (Integer) getItem(position);
            if (itemResID != null) {
                applyDrawable(holder, ResourcesCompat.getDrawable(getContext().getResources(), itemResID, getContext().getTheme()), position);
            }
        }
        return convertView;
    }
}
