/*
 * Shows one image, given as the "url" intent extra, in a square view as wide as the screen, with a
 * progress bar while Fresco loads it; tapping the surrounding wrapper closes the screen. initView
 * binds the wrapper, the image view and the progress bar, which initData and onWindowFocusChanged
 * then use, so the views must be bound before either runs. loadFloatImage is a second, public way
 * to put a URI into the same view without the progress handling.
 */
package qsbk.app.ye.ui.base;

import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import qsbk.app.ye.R;
import qsbk.app.ye.util.UiHelper;

public class BrowseLargeImageActivity extends BaseActivity {

	protected RelativeLayout mWrapper;
	protected SimpleDraweeView ivFloatImage;
	private ProgressBar pbLoading;

	@Override	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * 加载Fresco大图
	 * @param imageUrl 大图的url
	 */
	public void loadFloatImage(String imageUrl) {
		// Strings that UiHelper rejects are skipped, so whatever image is already shown stays.
		if(UiHelper.isValidURI(imageUrl)) {
		    ivFloatImage.setImageURI(Uri.parse(imageUrl));
		}
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.activity_browse_large_image;
	}

	@Override
	protected void initView() {
		mWrapper = (RelativeLayout) findViewById(R.id.wrapper);
		ivFloatImage = (SimpleDraweeView) findViewById(R.id.iv_float_image);
		pbLoading = (ProgressBar) findViewById(R.id.loading);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// 设置大图的高度等于屏幕宽度
		if(hasFocus) {
			// This runs on every focus gain, not only the first. On a 1080-pixel-wide screen the
			// view becomes 1080 by 1080. The cast requires the view's parent to be a
			// RelativeLayout.
			final DisplayMetrics metrics = this.getResources().getDisplayMetrics(); 
			final int screenWidth = metrics.widthPixels;
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ivFloatImage.getLayoutParams();
			params.width = screenWidth;
			params.height = screenWidth;
			ivFloatImage.setLayoutParams(params);
		}
	}
	
	@Override
	protected void initData() {
		String imageUrl = null;
		Intent intent = getIntent();
		if(intent != null) {
			imageUrl = intent.getStringExtra("url");
		}
		
		// A missing intent, a missing extra or an empty string hides the spinner and loads
		// nothing. The wrapper click below is still set.
		if(!TextUtils.isEmpty(imageUrl)) {
			pbLoading.setVisibility(View.VISIBLE);
			
			// The final-image and failure callbacks both hide the spinner, so it goes away whether
			// the load succeeds or fails.
			ControllerListener<ImageInfo> controllerListener = new BaseControllerListener<ImageInfo>() {
				public void onFinalImageSet(String id, ImageInfo imageInfo,	Animatable animatable) {
					super.onFinalImageSet(id, imageInfo, animatable);
					pbLoading.setVisibility(View.GONE);
				};

				public void onFailure(String id, Throwable throwable) {
					pbLoading.setVisibility(View.GONE);
				};
			};
			
			Uri uri = Uri.parse(imageUrl);
			// For local file URIs, Fresco may show a stored thumbnail before the full image.
			ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(uri).setLocalThumbnailPreviewsEnabled(true).build();
			PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder().setControllerListener(controllerListener);
			// The request built above replaces the one setUri derives from the bare URI. Passing
			// the current controller lets Fresco reuse it instead of building a fresh one.
			DraweeController draweeController = controllerBuilder.setUri(uri).setImageRequest(imageRequest).setOldController(ivFloatImage.getController()).build();
			ivFloatImage.setController(draweeController);
		}else {
			pbLoading.setVisibility(View.GONE);
		}
		
		mWrapper.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
