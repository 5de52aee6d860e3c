/*
 * Shows a details dialog for one video passed in the launching Intent as a serialized VideoUint.
 * onCreate reads the extra and then requests the dialog, and onCreateDialog fills the duration,
 * views, description, date, thumbnail and title from it. The activity only hosts that dialog, so
 * each button ends it. Close just finishes. Preview either opens the player activity with the same
 * VideoUint or shows a not-supported toast.
 */
package com.landeza.tubetomp3;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;


public class infosvideos extends Activity {

    private static final int DIALOG_INFO = 2;
    /**
     * Must be set before showDialog runs, because onCreateDialog reads it without a null check.
     */
    private VideoUint mVideoUnit ;
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
        switch (id) {
        // The activity keeps the dialog built here for this id, so its texts reflect the VideoUint
        // as it was on the first showDialog call.
        case DIALOG_INFO:
            LayoutInflater factory = LayoutInflater.from(this);
            final View textEntryView = factory.inflate(R.layout.dialoginfo, null);
            TextView myText = (TextView) textEntryView.findViewById(R.id.txtDuration);
            myText.setText("Duration: " + mVideoUnit.getDuration());
            TextView myText1 = (TextView) textEntryView.findViewById(R.id.txtViews);
            myText1.setText("Views: " + mVideoUnit.getViews());
            TextView myText2 = (TextView) textEntryView.findViewById(R.id.txtDescription);
            myText2.setText("Description: " + mVideoUnit.getDescription());
            TextView myText3 = (TextView) textEntryView.findViewById(R.id.txtDate);
            myText3.setText("Date: " + mVideoUnit.getDateAdded());
            
            //get thumbnail
            ImageView myIcon =  (ImageView) textEntryView.findViewById(R.id.previewThumbs);
            // The thumbnail is loaded through the ImageLoader singleton using the URL from
            // getThumbs.
            ImageLoader.getInstance().load(myIcon, mVideoUnit.getThumbs(), false);
            
            dialog = new AlertDialog.Builder(infosvideos.this)
            .setIcon(R.drawable.info)
            .setTitle(mVideoUnit.getTitle())
            .setView(textEntryView)
            .setPositiveButton(getString(R.string.CloseBtn), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    /* User clicked Close */
                	infosvideos.this.finish();
                }
            })
            
            .setNegativeButton(getString(R.string.PreviewBtn), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    /* User clicked Preview: only source 0 can be previewed */
                
                	if (mVideoUnit.siteSource==utils.SITE_YOUTUBE) {
                		Intent i = new Intent(infosvideos.this, player.class);
                    
                        // Uses the same extra key as onCreate so player reads the VideoUint back
                        // the same way.
                        i.putExtra("com.landeza.tubetomp3.VideoUint", mVideoUnit);
                        startActivity(i);
                        finish();
                	}else
                	{
                		Toast.makeText(infosvideos.this,getString(R.string.MsgPreviewCompat), Toast.LENGTH_LONG).show();
                		finish();
                	}
                }
            })
            .create();
       
        }
   
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.infoslayout);


        mVideoUnit = (VideoUint) getIntent().getSerializableExtra("com.landeza.tubetomp3.VideoUint");
        showDialog(DIALOG_INFO);
    }
}
