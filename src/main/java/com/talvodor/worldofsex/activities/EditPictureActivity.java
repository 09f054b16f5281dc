/*
 * Lets the current profile user manage their pictures in a three-column grid. Pictures can be
 * reordered by dragging, and a picture can be replaced or added by picking and cropping an image.
 * A tap on a grid item or on one of three placeholder images sets pos and fromIv, then starts
 * selectImage. onActivityResult reads those two fields and passes them with the cropped Uri to
 * UserManager.saveImageInCloud. An adapter observer keeps the placeholders in step with the number
 * of pictures.
 */
package com.talvodor.worldofsex.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.talvodor.worldofsex.R;
import com.talvodor.worldofsex.adapters.ItemAdapter;
import com.talvodor.worldofsex.callbacks.EditItemTouchHelperCallback;
import com.talvodor.worldofsex.interfaces.OnStartDragListener;
import com.talvodor.worldofsex.manager.DialogManager;
import com.talvodor.worldofsex.manager.UserManager;
import com.talvodor.worldofsex.utils.Utils;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

public class EditPictureActivity extends BaseActivity implements OnStartDragListener {

    /**
     * Holds this activity so the anonymous listeners and dialog callbacks can pass it as the
     * context.
     */
    private EditPictureActivity instance;

    private ImageView iv1;
    private ImageView iv2;
    private ImageView iv3;

    /**
     * Grid slot for the next cropped image, set by a click before cropping starts and reset to -1
     * once the save has been requested.
     */
    private int pos = -1;

    /**
     * True when the crop began from a placeholder (add a picture) and false when it began from a
     * grid item (replace the picture at pos).
     */
    private boolean fromIv = false;

    private ItemAdapter mAdapter;

    private ItemTouchHelper mItemTouchHelper;

    /**
     * Kept in a field so onDestroy can unregister the same instance.
     */
    private RecyclerView.AdapterDataObserver observer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);
        if(getSupportActionBar()!=null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        instance = this;

        // Without a profile user the views are never set up, so mAdapter stays null and the caller
        // receives RESULT_CANCELED.
        if(UserManager.getCurrentProfileUser()!=null){
            initializeComps();
        }else{
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private void initializeComps() {
        iv1 = findViewById(R.id.ivImage1);
        iv1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fromIv = true;
                // A placeholder tap targets the slot after the last picture: with 2 pictures, pos
                // becomes 2.
                pos = mAdapter.getItemCount();
                selectImage();
            }
        });
        iv2 = findViewById(R.id.ivImage2);
        iv2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fromIv = true;
                pos = mAdapter.getItemCount();
                selectImage();
            }
        });
        iv3 = findViewById(R.id.ivImage3);
        iv3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fromIv = true;
                pos = mAdapter.getItemCount();
                selectImage();
            }
        });

        RecyclerView mRecyclerView = findViewById(R.id.rvImages);

        mRecyclerView.setHasFixedSize(true);

        GridLayoutManager mLayoutManager = new GridLayoutManager(this, 3);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mAdapter = new ItemAdapter(this,
                UserManager.getProfileImages(UserManager.getCurrentProfileUser()),this);

        // Any insert, removal or change re-runs updateUI with the new count, so the placeholders
        // hide as the grid fills and reappear as it empties.
        observer = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                updateUI(mAdapter.getItemCount());
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                updateUI(mAdapter.getItemCount());
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                updateUI(mAdapter.getItemCount());
            }
        };

        mAdapter.registerAdapterDataObserver(observer);

        mAdapter.setOnItemClickListener(new ItemAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                fromIv = false;
                pos = position;
                selectImage();
            }
        });

        // The callback works on the adapter directly, so drag gestures reorder its items, and
        // those changes reach the observer above.
        ItemTouchHelper.Callback callback = new EditItemTouchHelperCallback(mAdapter);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(mRecyclerView);

        mRecyclerView.setAdapter(mAdapter);

        // Initial sync, because the observer only reports later changes.
        updateUI(mAdapter.getItemCount());

    }

    /**
     * Cropping starts only once the "obscene_material" preference is true. Until then the dialog
     * appears instead, and accepting it only stores the preference. The user must tap again to
     * actually pick an image.
     */
    private void selectImage() {
        if(!Utils.getBooleanPreference(instance, "obscene_material",false)){
            DialogManager.showBasicDialog(instance, getString(R.string.stUnappropriateContent), getString(R.string.stUnappropriateContentExpl),
                    false, R.drawable.pet_reported, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(DialogManager.getDialogCommon()!=null){
                                DialogManager.getDialogCommon().dismiss();
                            }
                            if(v.getId() == R.id.btAccept){
                                Utils.savePreference(instance, "obscene_material", true);
                            }
                        }
                    });
        }else{
            // The result arrives in onActivityResult under
            // CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE.
            CropImage.activity().setGuidelines(CropImageView.Guidelines.ON)
                    .setRequestedSize(600, 800)
                    .start(instance);
        }
    }

    /**
     * Hides one placeholder per existing picture, from the left: 1 picture hides iv1, and 3 hide
     * all three. A negative count or one above three falls to default and shows all of them.
     */
    private void updateUI(int items) {
        switch (items) {
            case 0:
                iv1.setVisibility(View.VISIBLE);
                iv2.setVisibility(View.VISIBLE);
                iv3.setVisibility(View.VISIBLE);
                break;
            case 1:
                iv1.setVisibility(View.INVISIBLE);
                iv2.setVisibility(View.VISIBLE);
                iv3.setVisibility(View.VISIBLE);
                break;
            case 2:
                iv1.setVisibility(View.INVISIBLE);
                iv2.setVisibility(View.INVISIBLE);
                iv3.setVisibility(View.VISIBLE);
                break;
            case 3:
                iv1.setVisibility(View.INVISIBLE);
                iv2.setVisibility(View.INVISIBLE);
                iv3.setVisibility(View.INVISIBLE);
                break;
            default:
                iv1.setVisibility(View.VISIBLE);
                iv2.setVisibility(View.VISIBLE);
                iv3.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The profile user is checked again because it can be gone by the time the crop screen
        // returns.
        if(UserManager.getCurrentProfileUser()!=null){
            if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                if (resultCode == RESULT_OK) {
                    Uri resultUri = result.getUri();

                    UserManager.saveImageInCloud(instance, resultUri, pos, fromIv, mAdapter);

                    pos = -1;

                } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    Exception error = result.getError();
                    // A cancelled crop matches neither branch, so nothing is saved and pos keeps
                    // its value.
                    Toast.makeText(instance, Log.getStackTraceString(error), Toast.LENGTH_LONG).show();
                }
            }
        }else{
            Toast.makeText(instance, R.string.stPicturesLoadingError, Toast.LENGTH_LONG).show();
            onBackPressed();
        }
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // mItemTouchHelper is created in initializeComps, which must run before any drag can
        // start.
        mItemTouchHelper.startDrag(viewHolder);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow goes through onBackPressed, so it returns the same result as the back
            // button.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(UserManager.getCurrentProfileUser()==null){
            Toast.makeText(instance, R.string.stProfileLoadingError, Toast.LENGTH_LONG).show();
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        // Reports RESULT_OK on every exit through here, including the error paths in onResume and
        // onActivityResult. Only onCreate's missing-user path reports RESULT_CANCELED.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onDestroy() {
        // mAdapter is null when onCreate finished early for lack of a profile user.
        if(mAdapter!=null){
            mAdapter.unregisterAdapterDataObserver(observer);
        }
        super.onDestroy();
    }
}
