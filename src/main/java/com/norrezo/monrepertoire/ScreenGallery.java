/*
 * Shows a grid of images or videos for the user to select, with the mode chosen by intent extras.
 * onCreate reads the gallery type, screen type and auto flag, builds a plain or restore adapter
 * sized to the screen width, and sets up the warning text and the select-all/none buttons. Every
 * onResume calls loadMedia(), which picks a loader by screen and gallery type, clears the adapter
 * and starts loading. The loader sends items through onMediaLoaded() and signals the end through
 * onAllMediaLoaded(). Pressing back with changed selections saves them and returns RESULT_OK;
 * otherwise the result stays RESULT_CANCELED.
 */
package com.norrezo.monrepertoire;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.norrezo.monrepertoire.adapters.GalleryAdapter;
import com.norrezo.monrepertoire.adapters.RestoreGalleryAdapter;
import com.norrezo.monrepertoire.customization.RConf;
import com.norrezo.monrepertoire.media.loaders.LocalImagesLoader;
import com.norrezo.monrepertoire.media.loaders.LocalVideosLoader;
import com.norrezo.monrepertoire.media.loaders.RemoteImageLoader;
import com.norrezo.monrepertoire.media.loaders.RemoteVideoLoader;
import com.norrezo.monrepertoire.util.PCBStatistics;
import com.syncclient.core.media.MediaItem;
import com.syncclient.core.media.MediaLoader;

public class ScreenGallery extends PCBBaseActivity implements MediaLoader.MediaLoadedListener, DialogInterface.OnCancelListener {

    public static final String EXTRA_GALLERY_TYPE = "com.norrezo.monrepertoire.galleryType";
    public static final String EXTRA_SCREEN_TYPE = "com.norrezo.monrepertoire.screenType";
    public static final String EXTRA_IS_AUTO = "com.norrezo.monrepertoire.isAuto";
    private GridView grid;
    private MediaLoader mediaLoader;
    private Button btnSelectNone, btnSelectAll;
    private TextView textWarning;
    private GalleryType galleryType;
    private ScreenType screenType;
    private GalleryAdapter adapter;
    private ProgressDialog m_ProgressDialog = null;
    private boolean status = true;
    boolean isAuto;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate() so the value is already in place while the base class's
        // onCreate runs.
        isSlideMenuSupported = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_gallery);
        grid = (GridView) findViewById(R.id.gridView);
        // Width in pixels handed to the adapter; onConfigurationChanged() passes it again when the
        // width changes.
        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if(extras.containsKey(EXTRA_GALLERY_TYPE)){
                galleryType = (GalleryType)extras.getSerializable(EXTRA_GALLERY_TYPE);
                // Any gallery type other than VIDEO gets the photos title.
                if(galleryType == GalleryType.VIDEO) setTitle(RConf.getStr(R.string.btn_select_videos));
                else setTitle(RConf.getStr(R.string.btn_select_photos));
            }
            if(extras.containsKey(EXTRA_SCREEN_TYPE)){
                screenType = (ScreenType)extras.getSerializable(EXTRA_SCREEN_TYPE);
                // Only RESTORE gets the restore adapter; SETTINGS or any other value gets the
                // plain GalleryAdapter.
                if(screenType == ScreenType.RESTORE){
                    adapter = new RestoreGalleryAdapter(this, screenWidth);
                }
                else{
                    adapter = new GalleryAdapter(this, screenWidth);
                }
                grid.setAdapter(adapter);
            }
            
            if(extras.containsKey(EXTRA_IS_AUTO)){
            	isAuto = extras.getBoolean(EXTRA_IS_AUTO);
            }
        }
        else{
            finish();
        }
        int maxObjSize = RConf.getMaxObjSize(this);
        textWarning = (TextView)findViewById(R.id.text_warning);
        String warning = RConf.getStr(R.string.gallery_large_media_warning_message_format);
        // The limit is a byte count, which Formatter renders as a short size string (in KB, MB and
        // so on) placed into the format string.
        textWarning.setText( String.format( warning, Formatter.formatShortFileSize(this, maxObjSize) ) );
        // Restore screens hide the size warning.
        if(screenType == ScreenType.RESTORE && textWarning != null) textWarning.setVisibility(View.GONE);
        
        btnSelectAll = ((Button)findViewById(R.id.button_select_all));
        btnSelectNone = ((Button)findViewById(R.id.button_select_none));
        btnSelectAll.setOnClickListener(onButtonClickListener);
        btnSelectNone.setOnClickListener(onButtonClickListener);

        // Default result; only onBackPressed() with pending changes replaces it with RESULT_OK.
        setResult(RESULT_CANCELED);
        PCBStatistics.getInstance(this).recordActionOpenGallery(galleryType, isAuto);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Runs on every resume, not only the first, so the list is rebuilt with a new loader each
        // time the screen comes back.
        loadMedia();
    }

    @Override
    public void onPause(){
        super.onPause();
        
        // Stops loading while hidden; onResume() loads again from scratch.
        if (mediaLoader != null)
            mediaLoader.stop();
        // The dialog is dismissed here because loadMedia() creates a new one on the next resume.
        if(m_ProgressDialog != null && m_ProgressDialog.isShowing() )
            m_ProgressDialog.dismiss();
    }

    @Override
    public void onMediaLoaded(MediaItem media) {
        if(media!=null)
        adapter.addImage(media);
    }

    @Override
    public void onAllMediaLoaded() {
        if(m_ProgressDialog != null) m_ProgressDialog.dismiss();
        // status is false only after the user cancels the progress dialog, when the screen is
        // already finishing, so the refresh is skipped.
        if(status) adapter.notifyDataSetChanged();
    }

    private void loadMedia() {
        // Restore screens use the remote loaders behind a cancelable progress dialog, and local
        // loaders are used otherwise. Touches outside the dialog are ignored, so it is cancelled
        // only through back.
        if(screenType == ScreenType.RESTORE){
            m_ProgressDialog = new ProgressDialog(this);
            m_ProgressDialog.setTitle( RConf.getStr(R.string.please_wait) );
            m_ProgressDialog.setMessage( RConf.getStr(R.string.retrieving_settings) );
            m_ProgressDialog.setIndeterminate(true);
            m_ProgressDialog.setCancelable(true);
            m_ProgressDialog.setOnCancelListener(this);
            m_ProgressDialog.setCanceledOnTouchOutside(false);
            m_ProgressDialog.show();
            if(galleryType==GalleryType.VIDEO){
                mediaLoader = new RemoteVideoLoader(this, this);
            }
            else{
                mediaLoader = new RemoteImageLoader(this, this);
            }
        }
        else{
            if(galleryType==GalleryType.VIDEO){
                mediaLoader = new LocalVideosLoader(this, this);
            }
            else{
                mediaLoader = new LocalImagesLoader(this, this);
            }
        }

        // Clearing before each start keeps a second resume from adding the same items twice.
        if(adapter.getCount() > 0){
            adapter.removeAllItem();
        }
        mediaLoader.start();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        status = false;
        finish();
    }

    @Override
    public void onBackPressed(){
        // With changes, the states are saved and RESULT_OK returned. Without changes, the default
        // back runs and keeps the RESULT_CANCELED set in onCreate.
        if ( adapter.hasChanges() ){
            adapter.saveMediaStates();
            setResult(RESULT_OK);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged( Configuration newConfig ) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the width after a configuration change such as rotation and passes it to the
        // adapter.
        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        adapter.setViewWidth(screenWidth);
    }

    public enum ScreenType{
        SETTINGS, RESTORE
    }

    public enum GalleryType{
        IMAGE, VIDEO
    }
    
    /**
     * One listener serves both buttons and dispatches on the view id; other ids do nothing.
     */
    private final View.OnClickListener onButtonClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick( View v ) {
            switch ( v.getId() ) {
            case R.id.button_select_all:
                adapter.selectAll();
                break;
            case R.id.button_select_none:
                adapter.selectNone();
                break;
            default:
                break;
            }
            
        }
    };

}
