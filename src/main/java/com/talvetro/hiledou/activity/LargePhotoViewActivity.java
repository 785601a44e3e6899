/*
 * Shows full-screen pictures from a list of URLs passed in the intent, in a Gallery that opens at
 * SELECTEDINDEX and closes the screen when any picture is tapped. PhotosAdapter loads each URL
 * through Picasso with a progress bar and turns landscape bitmaps upright with rotate. The bottom
 * bar's three buttons all act on the gallery's currently selected URL: set it as wallpaper, save
 * it to the media store, or share it. The bar is hidden when FROM equals FROMGAME, and the
 * "n/total" counter is hidden for zero or one picture.
 */
package com.talvetro.hiledou.activity;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talvetro.hiledou.R;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.utils.Utils;
import com.squareup.picasso.Listener;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * @description : 大图预览
 */
public class LargePhotoViewActivity extends Activity {
	
	/**
	 * Intent extra keys; FROMGAME is also the FROM value that hides the function bar.
	 */
	public static final String FROM = "FROM";
    public static final String PHOTOURLS = "PHOTOURLS";
    public static final String SELECTEDINDEX = "SELECTEDINDEX";
    public static final String FROMGAME = "FROMGAME";

	private TextView largePhotoCount;
	private List<String> urls = new ArrayList<String>();
	private int selectedIndex = 0;
	private Gallery gallery;
	private String from;

	private View bar;
	private View view_setWallpaper;
	private View view_save;
	private View view_share;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.largephoto_view);
		
		urls = getIntent().getStringArrayListExtra(PHOTOURLS);
		selectedIndex =  getIntent().getIntExtra(SELECTEDINDEX, 0);
		largePhotoCount = (TextView) findViewById(R.id.large_count);
		bar = findViewById(R.id.largephoto_function_bar);
		
		if (urls == null || urls.size() <= 1) {
			largePhotoCount.setVisibility(View.GONE);
		}
		
		from = getIntent().getStringExtra(FROM);
		if (from != null && FROMGAME.equals(from)) {
			bar.setVisibility(View.GONE);
		}
		
		view_setWallpaper = findViewById(R.id.view_setWallpaper);
		view_save = findViewById(R.id.view_download);
		view_share = findViewById(R.id.view_share);
		gallery = (Gallery) findViewById(R.id.large_gallery);
		// FIT_XY stretches each picture to fill its cell, in place of the FIT_CENTER default of
		// the one-argument constructor.
		gallery.setAdapter(new PhotosAdapter(urls, ImageView.ScaleType.FIT_XY));
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                LargePhotoViewActivity.this.finish();
            }
        });
         
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // position is zero-based, so the second of five pictures reads "2/5".
                largePhotoCount.setText((position + 1) + "/" + urls.size());
            }
            public void onNothingSelected(AdapterView<?> parent) {            	
            }
        });
		
		// The start index is applied only to a non-empty list and is used as given.
		if (urls != null && urls.size() > 0) {
			gallery.setSelection(selectedIndex);
		}
		
		view_setWallpaper.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// This request carries no transform, unlike the adapter's, so the wallpaper gets
            	// the picture in its downloaded orientation.
            	Picasso.Instance().load(urls.get(gallery.getSelectedItemPosition()))
            	.fetch(new Target(){
            		@Override
            		public void onSuccess(Bitmap in) {
            			final Bitmap bitmap = in;
            			if(bitmap == null) {
            				Toast.makeText(LargePhotoViewActivity.this, "设置失败", Toast.LENGTH_SHORT).show();
            				return;
            			}
            			setWallpaperBybitmap(bitmap);
            		}
					// A failed fetch ends here with no message; only a null bitmap in onSuccess
					// shows the failure toast.
					@Override
					public void onError() {

					}
					@Override
					public void onProgress(int progressPercent) {
						
					}
            	});
            }
        });
		
		view_save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Saving is refused up front when Utils.hasSDCard reports no card.
				if(!Utils.hasSDCard()) {
					Toast.makeText(LargePhotoViewActivity.this, "没有SD卡，无法保存", Toast.LENGTH_SHORT).show();
				}else{
					try {
						// The fetch and the media-store insert are started from a new thread
						// rather than from the click handler itself.
						new Thread(){public void run(){
							Picasso.Instance().load(urls.get(gallery.getSelectedItemPosition()))
							.fetch(new Target(){
			            		@Override
			            		public void onSuccess(Bitmap in) {
			            			final Bitmap bitmap = in;
			            			if(bitmap == null) {
			            				DGCInternal.getInstance().makeToast("保存失败");
			            			}else{
			            				ContentResolver contentResolver = LargePhotoViewActivity.this.getContentResolver();
			            				// The name is the MD5 of the URL plus ".png", so saving
			            				// the same picture again gives the same title and
			            				// description.
			            				String name = Utils.getMD5(urls.get(gallery.getSelectedItemPosition()))+".png";
			            				MediaStore.Images.Media.insertImage(contentResolver, bitmap, name, name); 
			            				// The scan-file broadcast asks the media scanner to rescan
			            				// storage so the saved image shows in the gallery.
			            				getApplicationContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,Uri.parse("file://" + Environment.getExternalStorageDirectory())));
									    DGCInternal.getInstance().makeToast("下载成功，已将图片保存到相册目录下");
			            			}
			            			
			            		}
								@Override
								public void onError() {
									
								}
								@Override
								public void onProgress(int progressPercent) {
									
								}
			            	});}}.start();
						}catch(Exception e) {
							Toast.makeText(LargePhotoViewActivity.this, "保存失败!", Toast.LENGTH_SHORT).show();  
						}
				}
					
			}
		});
		
		view_share.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				share(urls.get(gallery.getSelectedItemPosition()));
			}
		});
	}
   
	/**
	 * Supplies one image cell per URL; a null list counts as zero items.
	 */
	class PhotosAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<String> data;
        private ImageView.ScaleType mScaleType;
     
        public PhotosAdapter(List<String> _data) {
            inflater = LayoutInflater.from(LargePhotoViewActivity.this);
            this.data = _data;
            mScaleType = ImageView.ScaleType.FIT_CENTER;
        }
        
        public PhotosAdapter(List<String> _data, ImageView.ScaleType scaleType) {
            inflater = LayoutInflater.from(LargePhotoViewActivity.this);
            this.data = _data;
            mScaleType = scaleType;
        }
     
        public int getCount() {
            return data == null ? 0 : data.size();
        }
     
        public Object getItem(int position) {
            return data == null ? null : data.get(position);
        }
     
        public long getItemId(int position) {
            return position;
        }
     
        public View getView(final int position, View convertView, ViewGroup parent) {
            ImageView viewImage;
            ProgressBar process;
            // Both branches look the views up by id; a recycled cell is reused and only its image
            // and progress bar are reset.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.image_item, null);
                viewImage = (ImageView) convertView.findViewById(R.id.icon);
                process = (ProgressBar) convertView.findViewById(R.id.progress_download);
            } else {
                viewImage = (ImageView) convertView.findViewById(R.id.icon);
                process = (ProgressBar) convertView.findViewById(R.id.progress_download);
            }
            viewImage.setScaleType(mScaleType);
            setRoateBitmap(viewImage, process, position);
            return convertView;
        }
        
        private void setRoateBitmap(final ImageView view,final ProgressBar process, final int position) {
        	// Shown again on every bind because a recycled cell may have hidden it after an
        	// earlier load.
        	process.setVisibility(View.VISIBLE);
        	 Picasso.Instance().load(data.get(position)).placeholder(R.drawable.game_default)
				.listener(new Listener(){
					@Override
					public void onProgress(ImageView view, int progress) {
						process.setProgress(progress/100);
					}
					@Override
					public void onSuccess(ImageView view, Bitmap bitmap) {
						// Only success hides the bar; no failure callback is registered here.
						process.setVisibility(View.GONE);	
					}	
				})
    		    .transform(new Transformation(){
    		    	@Override
    		    	public Bitmap transform(Bitmap bitmap) {
    		    		// Height over width; below 1 means wider than tall, so an 800x600 bitmap
    		    		// gives 0.75 and is turned -90 degrees into a 600x800 portrait one.
    		    		float rate = (float)bitmap.getHeight()/bitmap.getWidth();
    		    		if(rate<1) {
    		    			Bitmap change = rotate(bitmap, -90);
    						// rotate hands back the same object when it makes no copy, so the
    						// source is recycled only when a new bitmap replaced it; otherwise the
    						// returned bitmap itself would be freed.
    						if(bitmap != change) {
    							bitmap.recycle();
    							bitmap = change;
    						}
    		    		}
    		    		return bitmap;
    		    	}
    				@Override
    				public String key() {
    					// One key is returned for every URL and every result, rotated or not.
    					return "LargePhotoActivity_";
    				}
                }).into(view);
        } 
	}
	
	/**
	 * Returns a new bitmap turned by degree, or the input itself when degree is 0, the bitmap is
	 * null or copying runs out of memory.
	 */
	private Bitmap rotate(Bitmap bitmap, int degree) {
		if(degree == 0 || bitmap == null) return bitmap;
		
		Bitmap returnBm=null;
		Matrix matrix = new Matrix();
		matrix.setRotate(degree, (float)bitmap.getWidth(),(float)bitmap.getHeight());
		try {
			// Applying the matrix gives a bitmap sized to the turned image, so a 90-degree turn
			// swaps width and height.
			returnBm = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		} catch (OutOfMemoryError e) {
		} 
		// Reached with null after an OutOfMemoryError; the original is then returned unrotated.
		if (returnBm == null) {
			returnBm = bitmap;
		}
		return returnBm;
	}
	
	private void setWallpaperBybitmap(Bitmap bitmap) {
		WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);  
		try {  
			// Replaces the system wallpaper; an IOException from it is reported with the failure
			// toast.
			wallpaperManager.setBitmap(bitmap);
			Toast.makeText(LargePhotoViewActivity.this, "设置成功", Toast.LENGTH_SHORT).show();
		} catch (IOException e) {  
			e.printStackTrace();
			Toast.makeText(LargePhotoViewActivity.this, "设置失败", Toast.LENGTH_SHORT).show();
		} 
	}
	
	private void share(String url) {
    	// Only a copy already in Picasso's disk cache can be attached; the picture is not
    	// downloaded for sharing.
    	File file = Picasso.Instance().getFromDiscCache(url);
    	Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);  
        // With a cached file the picture goes as an EXTRA_STREAM file Uri; otherwise the intent is
        // text only and carries just the subject and message below.
        if(file != null && file.exists()) {
	        sharingIntent.setType("image/*");  
	        sharingIntent.putExtra( Intent.EXTRA_STREAM, Uri.fromFile(file)); 
        }else{
	        sharingIntent.setType("text/plain");  
        }
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "图片分享");/*标题*/  
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, "这张图还不错吧？我在乐逗游戏。");/*内容*/  
        // The chooser lets the user pick the target app and is titled with R.string.share.
        startActivity(Intent.createChooser(sharingIntent, getString(R.string.share)));  
    }	
}
