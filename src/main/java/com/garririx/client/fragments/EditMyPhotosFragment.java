/*
 * Lists, page by page, the current user's car photos and deletes the ones the user selects. It
 * supplies overrides for BaseTabSelectableListFragment. makeURL fills the user id and page number
 * into a URL template. parseResults turns each page into list items for one shared adapter. remove
 * first checks the whole selection for a photo a car profile requires; if it finds one, it shows a
 * dialog and deletes nothing. reload(true) drops the adapter so the next page builds a new list
 * instead of appending.
 */
package com.garririx.client.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.garririx.client.R;
import com.garririx.client.data.CarPhotoData;
import com.garririx.client.data.ListItem;
import com.garririx.client.data.Networking;
import com.garririx.client.data.UserData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public final class EditMyPhotosFragment extends BaseTabSelectableListFragment
{
  private String userId;
  private AlertDialog requiredPhotoDialog;

  @Override public void onActivityCreated( Bundle savedInstanceState )
  {
    // The id is set before the base class runs, since makeURL reads it.
    userId = String.valueOf( UserData.getMe().getId() );
    super.onActivityCreated( savedInstanceState );
  }

  @Override protected String makeURL( String page )
  {
    return Networking.URL_USER_PHOTOS
        .replace( "##USERID##", userId )
        .replace( "##PAGENUMBER##", page );
  }

  @Override protected void parseResults( JSONArray jar ) throws JSONException
  {
    List< CarPhotoData> list = CarPhotoData.getCarPhotoDataArray( jar );
    // An empty page is turned into a JSONException instead of reaching the adapter.
    if ( list == null || list.isEmpty() ) throw new JSONException( "Empty list created from JSONArray!" );
    ArrayList< ListItem > listItems = ListItem.makeList( list );
    // The first page creates the adapter and wires clicks; later pages append to it.
    if ( adapter == null )
    {
      adapter = new MyPhotosAdapter( listItems );
      ListView listView = getListView();
      listView.setAdapter( adapter );
      listView.setOnItemClickListener( this );
    }
    else
    {
      adapter.addToList( listItems );
    }
  }

  @Override protected boolean remove( ArrayList< ListItem > markedForDeath )
  {
    // first check to see if the user is trying to delete a required photo
    boolean containsRequiredPhoto = false;
    // The scan stops at the first required photo, since one is enough to block the batch.
    for ( int i = 0; i < markedForDeath.size() && !containsRequiredPhoto; i++ )
    {
      @SuppressWarnings("unchecked") ListItem< CarPhotoData > marked = markedForDeath.get(i);
      final CarPhotoData photo = marked.get();
      // A photo counts as required only if both checks hold: a necessary photo of a car that is
      // not garageable can still be deleted.
      if ( photo.isNecessaryPhoto() && photo.isCarGarageable() )
      {
        containsRequiredPhoto = true;
      }
    }
    if ( containsRequiredPhoto )
    {
      // The dialog is built once and reused on later attempts.
      if ( requiredPhotoDialog == null )
      {
        requiredPhotoDialog = new AlertDialog.Builder( getActivity() )
                              .setMessage( R.string.this_photo_is_required_for_a_car_profile )
                              .setNeutralButton( R.string.ok, new DialogInterface.OnClickListener()
                              {
                                  @Override public void onClick( DialogInterface dialog, int which )
                                  {
                                    dialog.dismiss();
                                  }
                              })
                              .setTitle( R.string.required )
                              .create();
      }
      requiredPhotoDialog.show();
      // Returning false rejects the whole selection, so even the photos that are not required
      // stay.
      return false;
    }
    for ( final ListItem marked : markedForDeath )
    {
      @SuppressWarnings("unchecked") ListItem< CarPhotoData > photo = marked;
      final String photoId = String.valueOf( photo.get().getId() );
      // The photo id fills the ##CARID## slot of the photo URL.
      final String url = Networking.URL_CAR_PHOTO_DATA.replace( "##CARID##",
                                                                                          photoId );
      // The method returns true without waiting, and each reply goes to getRemoveCallback.
      Networking.doDelete( url, getActivityReference(), false, getRemoveCallback() );
    }
    return true;
  }

  private final class MyPhotosAdapter extends BaseTabSelectableListAdapter
  {
    private MyPhotosAdapter( ArrayList< ListItem > list )
    {
      super( list );
    }

    @SuppressWarnings("unchecked")
    @Override public View getView( int position, View convertView, ViewGroup parent )
    {
      if ( convertView == null )
      {
        convertView = getInflater().inflate( R.layout.user_item, parent, false );
        ViewHolder holder = new ViewHolder( convertView );
        convertView.setTag( holder );
      }
      ListItem< CarPhotoData > photo = (ListItem< CarPhotoData >) getItem( position );
      if ( photo.isSelected() )
      {
        convertView.setActivated( true );
      }
      else
      {
        convertView.setActivated( false );
      }
      ViewHolder holder = (ViewHolder) convertView.getTag();
      holder.getImage().syncWith( photo.get().small, getActivityReference(), R.drawable.default_avatar );
      holder.getText().setText( photo.get().getReadableName( getResources() ) );
      return convertView;
    }
  }

  @Override public void reload()
  {
    // A plain reload keeps the adapter, so the fetched pages are appended to the existing rows.
    reload( false );
  }

  /**
   * Reload the list; when clearCache is true the stored results are dropped
   * first so that they are reloaded from scratch.
   */
  public void reload( final boolean clearCache )
  {
    // With adapter null, the next parseResults builds a fresh MyPhotosAdapter and sets it on the
    // list, replacing the old rows.
    if ( clearCache ) adapter = null;
    super.reload();
  }
}
