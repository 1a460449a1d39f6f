/*
 * Holds the CarData being edited and mirrors its make, model, year and color into four text views.
 * Each select method starts a picker activity under its own request code. onActivityResult sends
 * the data Uri of a successful result to the matching selected method, which stores the Uri's
 * string on car and on screen. Subclasses must call initializeCar before car is used and
 * initializeMakeModelYear before any selected or update method, because those write to the views.
 * The car survives recreation through the retained instance and as JSON in the saved state.
 */
package com.garririx.client.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garririx.client.R;
import com.garririx.client.activities.ColorActivity;
import com.garririx.client.activities.MakeActivity;
import com.garririx.client.activities.ModelActivity;
import com.garririx.client.activities.YearActivity;
import com.garririx.client.data.CarData;
import com.velosmobile.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base fragment for picking a car's make, model, year and color.
 */
public abstract class CarEditorFragment extends Fragment
{
  private static final String TAG = "CarEditorFragment";

  /**
   * Each picker gets a distinct code so onActivityResult can tell which one answered; REQUEST_CAR
   * and REQUEST_ADD_NEW_CAR (518) are not handled by this class.
   */
  public static final int REQUEST_MAKE = 513;
  public static final int REQUEST_MODEL = 514;
  public static final int REQUEST_YEAR = 515;
  public static final int REQUEST_COLOR = 516;
  public static final int REQUEST_CAR = 517;
  public static final int REQUEST_ADD_NEW_CAR = REQUEST_CAR + 1;
  protected ImageView colorChevron;
  protected TextView colorText;
  protected ImageView makeChevron;
  protected TextView makeText;
  protected ImageView modelChevron;
  protected TextView modelText;
  protected ImageView yearChevron;
  protected TextView yearText;
  protected CarData car;
  private Time time;
  protected RelativeLayout makeLayout, modelLayout, yearLayout, colorLayout;

  @Override public void onCreate( Bundle savedInstanceState )
  {
    super.onCreate( savedInstanceState );
    Log.d( TAG, "onCreate()" );
    // The same fragment object, and so car, is kept across configuration changes; initializeCar
    // only builds a car when car is still null, so a retained car wins.
    setRetainInstance( true );
  }

  /**
   * Fills the twelve view fields from v: four rows, four texts and four chevrons; the selected and
   * update methods assume this has run.
   */
  protected void initializeMakeModelYear( View v )
  {
    colorLayout = (RelativeLayout) v.findViewById( R.id.sharePhoto_color );
    makeLayout = (RelativeLayout) v.findViewById( R.id.sharePhoto_make );
    modelLayout = (RelativeLayout) v.findViewById( R.id.sharePhoto_model );
    yearLayout = (RelativeLayout) v.findViewById( R.id.sharePhoto_year );
    colorText = (TextView) v.findViewById( R.id.sharePhoto_color_text );
    makeText = (TextView) v.findViewById( R.id.sharePhoto_make_text );
    modelText = (TextView) v.findViewById( R.id.sharePhoto_model_text );
    yearText = (TextView) v.findViewById( R.id.sharePhoto_year_text );
    colorChevron = (ImageView) v.findViewById( R.id.color_chevron );
    makeChevron = (ImageView) v.findViewById( R.id.make_chevron );
    modelChevron = (ImageView) v.findViewById( R.id.model_chevron );
    yearChevron = (ImageView) v.findViewById( R.id.year_chevron );
  }

  protected void updateMakeModelYear( View v )
  {
    // Only fields with content overwrite the text, so an empty make, model or color and a year of
    // 0 leave whatever the layout shows.
    if ( Utils.hasContent( car.make ) ) makeText.setText( car.make );
    if ( Utils.hasContent( car.model ) ) modelText.setText( car.model );
    if ( car.year != 0 )
    {
      yearText.setText( car.year + "" );
    }
    if ( Utils.hasContent( car.color ) )
    {
      colorText.setText( car.color );
    }
  }

  public void makeSelected( Uri makeUri )
  {
    // Choosing the same make again changes nothing; a different make resets the car and restores
    // the model, year and color placeholders, since those choices depend on the make.
    if ( makeUri != null && !makeUri.toString().equals( car.make ) )
    {
      car.clearMakeModelYearColor();
      car.make = makeUri.toString();
      makeText.setText( car.make );
      modelText.setText( R.string.model );
      yearText.setText( R.string.year );
      colorText.setText( R.string.color );
    }
  }

  public void modelSelected( Uri modelUri )
  {
    // A null Uri is ignored; any other string is stored as the model with no check, unlike the
    // year.
    if ( modelUri != null )
    {
      car.model = modelUri.toString();
      modelText.setText( car.model );
    }
  }

  public void colorSelected( Uri colorUri )
  {
    if ( colorUri != null )
    {
      car.color = colorUri.toString();
      colorText.setText( car.color );
    }
  }

  public void yearSelected( Uri yearUri )
  {
    // -1 covers an absent, malformed or out-of-range year; a long toast is shown and car.year
    // keeps its old value.
    int yearSelected = getYearFromUri( yearUri );
    if ( yearSelected == -1 )
    {
      Toast.makeText( getActivity(), R.string.invalid_year, Toast.LENGTH_LONG ).show();
    }
    else
    {
      car.year = yearSelected;
      yearText.setText( String.valueOf( yearSelected ) );
    }
  }

  @Override public void onActivityResult( int requestCode, int resultCode, Intent data )
  {
    super.onActivityResult( requestCode, resultCode, data );
    // Results other than RESULT_OK, such as a cancelled picker, are dropped before data is read.
    if ( resultCode != Activity.RESULT_OK ) return;  // cancelled
    if ( requestCode == REQUEST_MAKE )
    {
      makeSelected( data.getData() );
    }
    else if ( requestCode == REQUEST_MODEL )
    {
      modelSelected( data.getData() );
    }
    else if ( requestCode == REQUEST_YEAR )
    {
      yearSelected( data.getData() );
    }
    else if ( requestCode == REQUEST_COLOR )
    {
      colorSelected( data.getData() );
    }
  }

  public void selectMake()
  {
    Intent intent = new Intent( getActivity(), MakeActivity.class );
    startActivityForResult( intent, REQUEST_MAKE );
  }

  public void selectModel()
  {
    // The model picker needs a make; the year is passed as a string only when it is positive, so a
    // year of 0 is left out.
    if ( car.make == null || car.make.length() == 0 )
    {
      Toast.makeText( getActivity(), R.string.sharePhoto_selectMakeFirst, Toast.LENGTH_SHORT )
           .show();
    }
    else
    {
      Intent intent = new Intent( getActivity(), ModelActivity.class );
      intent.putExtra( "Make", car.make );
      if ( car.year > 0 ) intent.putExtra( "Year",
                                           String.valueOf( car.year ) );
      startActivityForResult( intent, REQUEST_MODEL );
    }
  }

  public void selectYear()
  {
    // Same rule as selectModel: a make is required, and the model is added only when it is
    // non-empty.
    if ( car.make == null || car.make.length() == 0 )
    {
      Toast.makeText( getActivity(), R.string.sharePhoto_selectMakeFirst, Toast.LENGTH_SHORT )
           .show();
    }
    else
    {
      Intent intent = new Intent( getActivity(), YearActivity.class );
      intent.putExtra( "Make", car.make );
      if ( car.model != null && car.model.length() >= 1 )
      {
        intent.putExtra( "Model", car.model );
      }
      startActivityForResult( intent, REQUEST_YEAR );
    }
  }

  public void selectColor()
  {
    Intent intent = new Intent( getActivity(), ColorActivity.class );
    startActivityForResult( intent, REQUEST_COLOR );
  }

  @Override public void onSaveInstanceState( Bundle outState )
  {
    super.onSaveInstanceState( outState );
    // Saved under "Car" as JSON; initializeCar reads the same key back.
    outState.putString( "Car", car.toJSON() );
  }

  protected void initializeCar( Bundle savedInstanceState )
  {
    // Saved state overrides the arguments even when it lacks "Car": with arguments holding a car
    // and a saved bundle without one, carData ends up null and a new empty CarData is built.
    Bundle args = getArguments();
    String carData = null;
    if ( args != null )
    { carData = args.getString( "Car", "" ); }
    if ( savedInstanceState != null )
    { carData = savedInstanceState.getString( "Car" ); }
    if ( carData != null && carData.length() > 0 )
    {
      try
      {
        // A car already held by the retained instance is kept and the bundled JSON is ignored.
        if ( car == null ) car = new CarData( new JSONObject( carData ) );
      }
      catch ( JSONException e )
      { Log.w( TAG, "Could not restore the saved car, starting from scratch." ); }
    }
    // After this line car is non-null whether the data was absent, empty or unparseable.
    if ( car == null ) car = new CarData();
  }

  /**
   * Returns the year as an int from the given Uri, or -1 if it is not a valid year.
   */
  private int getYearFromUri( final Uri uri )
  {
    int result = -1;
    if ( uri == null )
    { return result; }
    final String uriString = uri.toString();
    if ( uriString == null )
    { return result; }
    final String trimmedString = uriString.trim();
    // Only strings of exactly four characters after trimming are parsed: " 1234 " is parsed and
    // kept only if CarData.isValidYear accepts it, "abcd" fails parsing, and "12" is never parsed;
    // all failures return -1.
    if ( trimmedString.length() == 4 )
    {
      try
      {
        final int parsedInt = Integer.parseInt( trimmedString );
        if ( CarData.isValidYear( parsedInt ) )
        { result = parsedInt; }
      }
      catch ( final NumberFormatException e )
      { /* result was already set to an invalid year, so we just fall through. */ }
    }
    return result;
  }

  /**
   * Created lazily and set once, so every later call returns the instant of the first call, not
   * the current time.
   */
  private Time getTime()
  {
    if ( time == null )
    {
      time = new Time();
      time.setToNow();
    }
    return time;
  }
}
