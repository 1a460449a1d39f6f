/*
 * Lists, page by page, the cars in the current user's garage and removes the ones the user
 * selects. A car the user owns is deleted outright, while another owner's car is only taken out of
 * the garage. The host activity must implement Listeners. allServerCallsFinished forwards to its
 * garageEdited, so the host learns when the removals have been answered. Rows show the car's main
 * photo and readable name.
 */
package com.garririx.client.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.garririx.client.R;
import com.garririx.client.data.CarData;
import com.garririx.client.data.ListItem;
import com.garririx.client.data.Networking;
import com.garririx.client.data.UserData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public final class EditMyGarageFragment extends BaseTabSelectableListFragment
{
  private int userId;
  private String userIdString;
  private Listeners listeners;

  @Override public void onActivityCreated( Bundle savedInstanceState )
  {
    // The int is kept for the owner check in remove and the string for the URL template; both are
    // set before the base class runs.
    userId = UserData.getMe().getId();
    userIdString = String.valueOf( userId );
    super.onActivityCreated( savedInstanceState );
  }

  @Override public void onAttach( Activity activity )
  {
    super.onAttach( activity );
    // The cast throws ClassCastException if the host activity does not implement Listeners.
    listeners = (Listeners) activity;
  }

  @Override protected void allServerCallsFinished()
  {
    // This is the only call out to the host; it goes through the activity captured in onAttach.
    listeners.garageEdited();
  }

  @Override protected String makeURL( String page )
  {
    return Networking.URL_USER_GARAGED
        .replace( "##USERID##", userIdString )
        .replace( "##PAGENUMBER##", page );
  }

  @Override protected void parseResults( JSONArray jar ) throws JSONException
  {
    List< CarData > carList = CarData.getCarDataArray( jar );
    // An empty page is turned into a JSONException instead of reaching the adapter.
    if ( carList == null || carList.isEmpty() ) throw new JSONException( "Empty list created from JSONArray!" );
    ArrayList< ListItem > listItems = ListItem.makeList( carList );
    if ( adapter == null )
    {
      adapter = new MyGarageAdapter( listItems );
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
    for ( final ListItem marked : markedForDeath )
    {
      @SuppressWarnings("unchecked") ListItem< CarData > car = marked;
      final String url;
      // The URL depends on ownership: for user 7, a car owned by 7 uses URL_CAR_REMOVE, and a car
      // owned by 9 uses URL_GARAGE_REMOVE.
      if ( car.get().getOwnedById() == userId )
      {
        url = Networking.URL_CAR_REMOVE;
      }
      else
      {
        url = Networking.URL_GARAGE_REMOVE;
      }
      final String carId = String.valueOf( car.get().getId() );
      final String fixedUrl = url.replace( "##CARID##", carId );
      // One delete per car; the method returns true without waiting, and each reply goes to
      // getRemoveCallback.
      Networking.doDelete( fixedUrl, getActivityReference(), false, getRemoveCallback() );
    }
    return true;
  }

  private final class MyGarageAdapter extends BaseTabSelectableListAdapter
  {
    private MyGarageAdapter( ArrayList< ListItem > list )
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
      ListItem< CarData > car = (ListItem< CarData >) getItem( position );
      // Activation is set both ways so a recycled row does not keep an earlier highlight.
      if ( car.isSelected() )
      {
        convertView.setActivated( true );
      }
      else
      {
        convertView.setActivated( false );
      }
      ViewHolder holder = (ViewHolder) convertView.getTag();
      // The thumbnail comes from the car's main photo, so each car needs mainPhotoData.
      holder.getImage()
            .syncWith( car.get().mainPhotoData.smallPhoto,
                       getActivityReference(),
                       R.drawable.default_avatar );
      holder.getText().setText( car.get().getReadableName( getResources() ) );
      return convertView;
    }
  }

  public interface Listeners
  {
    void garageEdited();
  }
}
