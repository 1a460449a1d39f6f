/*
 * Lists, page by page, the photos the current user liked, and deletes the likes the user selects.
 * It supplies overrides for BaseTabSelectableListFragment. makeURL fills the user id and page
 * number into a URL template. parseResults turns each page of JSON into list items for one shared
 * adapter. remove sends one delete request per selected photo. Rows show a thumbnail and a
 * readable name, and they are highlighted when selected.
 */
package com.garririx.client.fragments;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.garririx.client.R;
import com.garririx.client.data.CarPhotoData;
import com.garririx.client.data.LikeableCarPhoto;
import com.garririx.client.data.ListItem;
import com.garririx.client.data.Networking;
import com.garririx.client.data.UserData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public final class EditLikedPhotosFragment extends BaseTabSelectableListFragment
{
  private String userId;

  @Override public void onActivityCreated( Bundle savedInstanceState )
  {
    // The id is set before the base class runs, since makeURL reads it to build the page URL.
    userId = String.valueOf( UserData.getMe().getId() );
    super.onActivityCreated( savedInstanceState );
  }

  @Override protected String makeURL( String page )
  {
    return Networking.URL_USER_PHOTO_LIKES
        .replace( "##USERID##", userId )
        .replace( "##PAGENUMBER##", page );
  }

  @Override protected void parseResults( JSONArray jar ) throws JSONException
  {
    List< LikeableCarPhoto > list =
      LikeableCarPhoto.getLikeableCarPhotoArray( jar );
    // An empty page is turned into a JSONException instead of reaching the adapter.
    if ( list == null || list.isEmpty() ) throw new JSONException( "Empty list created from JSONArray!" );
    ArrayList< ListItem > listItems = new ArrayList< ListItem >();
    for ( LikeableCarPhoto like : list )
    {
      // Only the first photo of each like is shown, so each like needs at least one photo.
      CarPhotoData photo = like.carPhotoDatas.get( 0 );
      @SuppressWarnings({ "rawtypes", "unchecked" }) ListItem< CarPhotoData > listItem = new ListItem( photo );
      listItems.add( listItem );
    }
    // The first page creates the adapter and wires clicks; later pages append to the same adapter.
    if ( adapter == null )
    {
      adapter = new LikedPhotosAdapter( listItems );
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
    // The photo cache is cleared before the deletes are sent.
    CarPhotoData.clearCache();
    for ( final ListItem marked : markedForDeath )
    {
      @SuppressWarnings("unchecked") ListItem< CarPhotoData > photo = marked;
      final String photoId = String.valueOf( photo.get().getId() );
      // The photo id fills the ##CARID## slot of the likes URL.
      final String url = Networking.URL_CAR_LIKES.replace( "##CARID##",
                                                                                      photoId );
      Networking.doDelete( url, getActivityReference(), false, getRemoveCallback() );
    }
    // Returns true once the requests are queued, without waiting for replies; each reply goes to
    // getRemoveCallback.
    return true;
  }

  private final class LikedPhotosAdapter extends BaseTabSelectableListAdapter
  {
    private LikedPhotosAdapter( ArrayList< ListItem > list )
    {
      super( list );
    }

    @SuppressWarnings("unchecked")
    @Override public View getView( int position, View convertView, ViewGroup parent )
    {
      // Recycled rows reuse their ViewHolder; one is made only when a row is first inflated.
      if ( convertView == null )
      {
        convertView = getInflater().inflate( R.layout.user_item, parent, false );
        ViewHolder holder = new ViewHolder( convertView );
        convertView.setTag( holder );
      }
      ListItem< CarPhotoData > photo = (ListItem< CarPhotoData >) getItem( position );
      // Activation is set both ways so a recycled row does not keep an earlier row's highlight.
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
}
