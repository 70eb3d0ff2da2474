/*
 * Turns a module's JSON layout description into Android views and installs them in a
 * RelativeLayout. buildViews fetches the module's JSON through Cache and builds one child per
 * numbered entry via buildView, which picks the text, image or video builder from the entry's
 * "view" type. Each builder reads its settings from the layout entry, with several values looked
 * up first in the caller's data object. It returns the view paired with its layout params, or null
 * to reject the entry. Views are attached only after every entry succeeds, so one rejected entry
 * leaves the container as it was. Video builds also record the clip's duration in a shared field.
 */
package app.cache;

import util.AppLog;
import util.ErrorReporter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.audio.VideoPlayerView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ViewBuilder {

	/**
	 * Duration in milliseconds of the last video read by buildVideoView. Each successful read
	 * overwrites it and a failed read sets it to 0; buildViews does not reset it.
	 */
	public long videoDuration = 0L;
	public MediaPlayer mediaPlayer;
	/**
	 * Used as the context for every view the builders create.
	 */
	public Activity activity;
	/**
	 * Target layout that buildViews clears and refills.
	 */
	public RelativeLayout container;

    /**
     * Pairs a built view with the layout params it should get, so buildViews can hold all children
     * until the whole module has been built.
     */
    public final class PositionedView {
        public View view;
        public RelativeLayout.LayoutParams layoutParams;
        public PositionedView(View v, RelativeLayout.LayoutParams lp) {
            view = v;
            layoutParams = lp;
        }
    }

	/**
	 * Returns true only when the module JSON is non-empty and every entry builds. Any exception,
	 * including a missing numbered key, is reported and yields false.
	 */
	public final boolean buildViews(String module, JSONObject params) {
		try {
			String jsviews = Cache.getModuleUrl(module);
			JSONObject views = null;
			try {
				views = new JSONObject(jsviews);
			} catch(Exception e) {
				// Unparseable text falls through as an empty object, which the length check below
				// turns into false.
				views = new JSONObject();
				AppLog.error("CreateViews Error JSON(incompativel:" + jsviews + "): " + e.getMessage());
			}
			if (jsviews.isEmpty() || 0 == views.length()) {
                return false;
            }

            ArrayList<PositionedView> childViews = new ArrayList<PositionedView>();
            // Entries are read by the keys "0", "1", and so on, up to the object's key count. A
            // layout with keys "0", "1" and "3" has length 3, so the lookup of "2" throws and the
            // module is rejected.
            for (int i = 0; i < views.length(); i++) {
                // The same params object is passed as the data object to every entry.
                PositionedView childView = buildView(views.getJSONObject(String.valueOf(i)), params);
                if (childView == null) {
                    // Returning here leaves the container's current contents untouched.
                    return false;
                }
                else {
                    childViews.add(childView);
                }
            }
            // Clearing happens only after all children were built, so the swap is all-or-nothing.
            container.removeAllViews();
            for (int i = 0; i < childViews.toArray().length; i++) {
                PositionedView childView = childViews.get(i);
                container.addView(childView.view, childView.layoutParams);
            }

            return true;
		} catch(Exception ex) {
			ErrorReporter.report(ex, new StringBuilder("CreateViews Error: "));
			return false;
		}
	}

	/**
	 * Keeps the activity as the context for new views and the layout that buildViews fills.
	 */
	public ViewBuilder(Activity master_activity, RelativeLayout master_view) {
		new Handler(Looper.myLooper());
		this.mediaPlayer = new MediaPlayer();
		this.activity = master_activity;
		this.container = master_view;
	}

    /**
     * Chooses a builder from the entry's "view" string. Any other type, or any exception thrown by
     * a builder (for example a bad color string), yields null, which makes buildViews reject the
     * module.
     */
    public final PositionedView buildView(JSONObject params, JSONObject data) {
        try {
            PositionedView v = null;
            String viewType = params.getString("view");
            if (viewType.equals("TextView")) {
                v = buildTextView(new TextView(activity), params, data);
            } else if (viewType.equals("ImageView")) {
                v = buildImageView(new ImageView(activity), params, data);
            } else if (viewType.equals("VideoView")) {
                v = buildVideoView(new VideoPlayerView(activity), params, data);
            }
            return v;
        }catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds a label from one data key or a list of keys, each with an optional color. Gravity,
     * size, background, line count and style come from data before params, while position and
     * dimensions come only from params. It returns null only when a required entry has no text.
     */
    public final PositionedView buildTextView(TextView v, JSONObject params, JSONObject data) {
    	//aceita array de objetos com cores diferentes
    	int x = 0, y = 0, w = 0, h = 0, size = 0, line = 1;
    	String _data = "", _style = "", _color = "", _background = "", _gravity = "";
    	boolean isArray = false;
    	JSONArray _colorsArray = new JSONArray();
        try{x = params.getInt("x");}		catch (JSONException e) {}
        try{y = params.getInt("y");}		catch (JSONException e) {}
        try{w = params.getInt("w");}		catch (JSONException e) {}
        try{h = params.getInt("h");}		catch (JSONException e) {}
        // A "color" array in params gives one color per data key. Otherwise a single color from
        // data, then from params, is wrapped in a one-element array, with the text "null" marking
        // no color.
        try{_colorsArray = params.getJSONArray("color");}catch (JSONException e) {
            try{
            	_color = data.getString("color");
            	}
            			catch (JSONException e1) {
            				try{
            					_color = params.getString("color");
            				}catch(JSONException e2) {
            					_color = "";
            				}
            	        	}
        	if (!_color.isEmpty()) {_colorsArray.put(_color);}
        	else {_colorsArray.put("null");}
        }
        try{
        	JSONArray get_data = params.getJSONArray("data");
        	for (int d = 0; d < get_data.length(); d++) {
        		String get_data_index = get_data.getString(d);
        		if (!get_data_index.isEmpty()) {
        			String color = null;
        			// Index d picks its own color, and a one-element array applies its color to
        			// every key. For example, colors ["#FF0000"] with keys ["a","b"] tint both
        			// values red, since index 1 is null and the length is 1.
        			if (!_colorsArray.isNull(d) && !_colorsArray.getString(d).contentEquals("null")) {
        				color = _colorsArray.getString(d);
        			} else if (_colorsArray.length() == 1) {
        				color = _colorsArray.getString(0);
        			}
        			String _appen = "";
        			if (color != null) {
        				_appen = "<font color=\"" + color + "\">" + data.getString(get_data_index) + "</font>";
        			} else {
        				_appen = data.getString(get_data_index);
        			}
        			// Every entry ends with an HTML break plus a platform line separator. The tags
        			// are rendered as HTML, also when the style lacks html.
        			_data += _appen + "<br>" + System.getProperty("line.separator");
        		}
        	}
        	isArray = true;
        }catch (JSONException e) {
            try{_data = data.getString(params.getString("data"));}
            catch (JSONException e1) {
            	try{_data = params.getString("text");}
        		catch (JSONException e2) {
        		}
            }
        }

        // Only the string "1" marks an entry as required.
        boolean required = false;
        try{if (params.has("required") && params.getString("required").equals("1")) {
                required = true;
            }
        }catch (Exception e) {}
        // The literal text "NULL", in any letter case, counts as empty.
        if (_data == null || _data.equalsIgnoreCase("NULL") || _data.isEmpty()) {_data = "";}
        // A required but empty label rejects the whole module through buildViews.
        if (_data.equals("") && required) {
            return null;
        }
        try{_gravity = data.getString("gravity");}		catch (JSONException e) {
            try{_gravity = params.getString("gravity");}catch (JSONException e2) {}}
        try{size = data.getInt("size");}		catch (JSONException e) {
            try{size = params.getInt("size");}	catch (JSONException e2) {}}
        try{_background = data.getString("background");}
        catch (JSONException e) {
            try{_background = params.getString("background");} catch (JSONException e2) {}
        }
        try{line = data.getInt("line");}		catch (JSONException e) {
            // Without a line count in data or params, the label is limited to one line.
            try{line = params.getInt("line");}	catch (JSONException e2) {line = 1;}}
        try{_style = data.getString("style");}
        catch (JSONException e) {try{_style = params.getString("style");} catch (JSONException e2) {}}
        // Substring test, so any style containing "html" counts.
        boolean isHtml = _style.indexOf("html") != -1;
        v.setX(x);v.setY(y);
        // Zero or negative sizes mean wrap content.
        if(w <= 0) w = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
    	if(h <= 0) h = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
          if(!_data.isEmpty()) {
        	  // Replaces the two characters backslash and n, as written in the JSON text, with the
        	  // platform line separator.
        	  _data = _data.replace("\\n", System.getProperty("line.separator"));
              if (isHtml) {
                  // The html style renders the whole text bold through a b tag.
                  v.setText(Html.fromHtml("<b>" + _data + "</b>"));
              }else if (isArray) {
                  v.setText(Html.fromHtml(_data));
              }else {
            	  v.setText(_data);//texto pode ser escrito com quebra de linha por /n
              }
          }
          // Names not listed leave the TextView's default gravity. "center" centers only
          // horizontally, while "center_middle" centers both ways.
          if(!_gravity.isEmpty()){
              if (_gravity.equals("top")){
                v.setGravity(Gravity.TOP);
              }else if (_gravity.equals("middle")){
                v.setGravity(Gravity.CENTER_VERTICAL);
              }else if (_gravity.equals("bottom")){
                v.setGravity(Gravity.BOTTOM);
              }else if (_gravity.equals("left")){
                v.setGravity(Gravity.LEFT);
              }else if (_gravity.equals("left_middle")){
                v.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
              }else if (_gravity.equals("center")){
                v.setGravity(Gravity.CENTER_HORIZONTAL);
              }else if (_gravity.equals("center_middle") || _gravity.equals("middle_center") ){
                v.setGravity(Gravity.CENTER);
              }else if (_gravity.equals("right")){
                v.setGravity(Gravity.RIGHT);
              }else if (_gravity.equals("right_middle")){
                v.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
              }else if (_gravity.equals("top_left")){
                v.setGravity(Gravity.TOP | Gravity.LEFT);
              }else if (_gravity.equals("top_center")){
                v.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
              }else if (_gravity.equals("top_right")){
                v.setGravity(Gravity.TOP | Gravity.RIGHT);
              }else if (_gravity.equals("bottom_left")){
                v.setGravity(Gravity.BOTTOM | Gravity.LEFT);
              }else if (_gravity.equals("bottom_center")){
                v.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
              }else if (_gravity.equals("bottom_right")){
                v.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
              }
          }
          // The one-argument setTextSize uses scaled pixels.
          if(size > 0){ v.setTextSize(size);}
    	  // Applies only a single color from data or params. A color array leaves _color empty and
    	  // works through the font tags instead. An invalid color string makes Color.parseColor
    	  // throw out of this method.
    	  if(!isHtml && !_color.isEmpty()) { v.setTextColor(Color.parseColor(_color)); }
          if(!_background.isEmpty()) { v.setBackgroundColor(Color.parseColor(_background)); }
          // Zero or negative counts leave the line limit unset.
          if(line > 0) { //a quantidade de linhas também determina a altura do textview
              v.setLines(line);v.setMaxLines(line);
                }
          if(!_data.isEmpty() && !_style.isEmpty()){
                if(_style.indexOf("underline") != -1){
                      v.setPaintFlags(v.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);}
                if(_style.indexOf("bold") != -1){
                      v.setTypeface( null, Typeface.BOLD);}
                if(_style.indexOf("italic") != -1){
                	  // Checked last, so a style with both bold and italic ends as BOLD_ITALIC
                	  // rather than just BOLD.
                	  v.setTypeface( null, _style.indexOf("bold") != -1 ? Typeface.BOLD_ITALIC : Typeface.ITALIC);}
          }
        return new PositionedView(v, new RelativeLayout.LayoutParams(w, h));
    }

    /**
     * Builds an image from a source named by a data key or by a literal "src". It returns null
     * when the source does not resolve to a path or the bitmap cannot be loaded.
     */
    public final PositionedView buildImageView(ImageView v, JSONObject params, JSONObject data) {
    	int x = 0, y = 0, w = 0, h = 0;
    	String src = "";
        try{x = params.getInt("x");}catch (JSONException e) {}
        try{y = params.getInt("y");}catch (JSONException e) {}
        try{w = params.getInt("w");}catch (JSONException e) {}
        try{h = params.getInt("h");}catch (JSONException e) {}
        try{src = data.getString(params.getString("data"));}
        catch (JSONException e) {
            try{src = params.getString("src");}
        	catch (JSONException e2) {}
        }

        String path = MediaUtils.resolveLocalPath(src);
        if(path == null) {
            AppLog.error("Sem imagem para exibir: " + src);
            return null;
        } else {
            v.setX(x);
            v.setY(y);
            if(w <= 0) w = RelativeLayout.LayoutParams.WRAP_CONTENT;
            if(h <= 0) h = RelativeLayout.LayoutParams.WRAP_CONTENT;
            // An empty src or path still yields an empty ImageView at the given place.
            if(!src.isEmpty() && !path.isEmpty()) {
                try {
                    Bitmap bitmap = Cache.loadBitmap(path);
                    if (bitmap == null) {
                        AppLog.error("ERROR (ViewsControl.BitmapFactory.decodeFile) => Arquivo corrompido: " + path);
                        return null;
                    }else{
                        int size_img_w = bitmap.getWidth(), size_img_h = bitmap.getHeight();
                        // Ratio of the long side to the short side. For example, 1200x300 gives
                        // 4.0 and is center-cropped, while 800x600 gives about 1.33 and is
                        // stretched to fit.
                        float radio_img = (float) (Math.max(size_img_w, size_img_h)) / (Math.min(size_img_w, size_img_h));
                        ImageView.ScaleType scType = ImageView.ScaleType.FIT_XY;
                        // Paths containing "/modules/" after the first character stay FIT_XY
                        // whatever their shape.
                        if (path.indexOf("/modules/") > 0) {
                            scType = ImageView.ScaleType.FIT_XY;
                        } else if (radio_img >= 3) {
                            scType = ImageView.ScaleType.CENTER_CROP;
                        }
                        v.setScaleType(scType);
                        v.setImageBitmap(bitmap);
                    }
                } catch(Exception e) {
                    ErrorReporter.report(e, new StringBuilder()
                            .append("ERROR Exception (ViewsControl.BitmapFactory.decodeFile) => Arquivo corrompido: ")
                            .append(path).append("\n"));
                    return null;
                }
            }
            return new PositionedView(v, new RelativeLayout.LayoutParams(w, h));
        }
    }

	/**
	 * Builds a centered video player. With no source it returns an empty player; otherwise it
	 * resolves the path, reads the clip's duration into videoDuration, and sets the path and
	 * volume.
	 */
	public final PositionedView buildVideoView(VideoPlayerView v, JSONObject params, JSONObject data) {
		int x = 0, y = 0, w = 0, h = 0;
        String src = "";
        try{x = params.getInt("x");}				catch (JSONException e) {}
        try{y = params.getInt("y");}				catch (JSONException e) {}
        try{w = params.getInt("w");}				catch (JSONException e) {}
        try{h = params.getInt("h");}				catch (JSONException e) {}
        try{src = data.getString(params.getString("data"));}
        catch (JSONException e) {
        	try{src = params.getString("src");}
        	catch (JSONException e2) {}
        }
        v.setX(x);v.setY(y);
		if(w <= 0) w = ViewGroup.LayoutParams.WRAP_CONTENT;
    	if(h <= 0) h = ViewGroup.LayoutParams.WRAP_CONTENT;
		//ao invés de definir layout style vai usar o RelativeLayout.LayoutParams
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(w,h);
		// The player is centered in its parent.
		param.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		param.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		param.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		// The params are set on the view and also returned, and buildViews passes them again to
		// addView.
		v.setLayoutParams(param);
		
		if (!src.isEmpty()) {
            String path = MediaUtils.resolveLocalPath(src);
            if (path != null) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(path);
                    // Duration metadata arrives as a string of milliseconds. A missing value makes
                    // Long.valueOf throw, which lands in the catch and rejects the entry.
                    videoDuration = Long.valueOf(retriever
                            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                } catch (Exception e) {
                    videoDuration = 0L;
                    e.printStackTrace();
                    AppLog.error("STATUS: Impossível ler mime do arquivo de vídeo: " + src);
                    return null;
                } finally {
                    // Release runs on both paths, so the retriever's native resources are freed
                    // even when the entry is rejected.
                    try {retriever.release();} catch (Exception e) {}
                }
                v.setVideoPath(path);
                v.requestFocus();
                try {
                    boolean mudo = false;
                    // A "mudo" value of "1" in data gives volume 100. Any other value, a missing
                    // key or an error gives 0.
                    if(!data.isNull("mudo")){if(data.getString("mudo").equals("1")){mudo = true;}}
                    if (mudo) {
                        v.setVolume(100.0f);
                    } else {
                        v.setVolume(0.0f);
                    }
                } catch (Exception e) {
                    v.setVolume(0.0f);
                }
                return new PositionedView(v, param);
            } else {
                AppLog.error("Sem vídeo para exibir: " + src);
                return null;
            }
        }
        return new PositionedView(v, param);
	}

}
