/*
 * Shows one clinic site: its name, address, opening hours and phone, taken from the fragment's
 * arguments, plus a map centred on its coordinates. onCreateView inflates the layout, loads the
 * two fonts, binds and styles the views, and fills them from the arguments. It then places a
 * SupportMapFragment in the map container; once the map is ready, it zooms to the stored latitude
 * and longitude and adds a marker there. Tapping the phone starts a call, and tapping the address
 * or the route button opens a geo query for the address. onDestroyView removes the map fragment
 * again.
 */
package es.raldetro.myveterinary;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.securepreferences.SecurePreferences;

import es.raldetro.util.AutoResizeTextView;
import es.raldetro.util.SecureSharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

public class SedeFragment extends Fragment {
	
	private GoogleMap map = null;
	private View rootView;
	
	private TextView      direccion;		
	private TextView      telefono;		
	private TextView      horario;		
	private TextView labeldireccion;
	private TextView labeltelefono;
	private TextView labelhorario;
	private AutoResizeTextView     titulo;
	private JSONObject mainJson;
	
	/**
	 * Loaded in onCreateView; both must exist before setFields applies them to the views.
	 */
	Typeface typeface = null;
	Typeface typeface_300 = null;
	
	private SecurePreferences shared;
 	private SecureSharedPreferences ssp = new SecureSharedPreferences();
  	private String jsonResult = null;
  	
  	private int CodCli;
  	private String latitud;
	private String longitud;
  	private String nombreclinica;
	private String idclinicas;
	private String responseJson;
	private JSONArray arrDatos;
  	private JSONObject jsonClinica;
  	
  	
  	private Button btnRuta;
  	private Button btnSedes;
  	
  	private View.OnClickListener rutaListener;
  	private View.OnClickListener sedesListener;
  	
  	public SedeFragment() {
	
	}
	
	@Override
    public void onStart() {
        super.onStart();
        
   
    }

	
	@Override
	  public View onCreateView(LayoutInflater inflater, ViewGroup container,
	      Bundle savedInstanceState) {			
	    // Inflated with attachToRoot false; the caller attaches the returned view to the
	    // container.
	    rootView = inflater.inflate(R.layout.miclinica_fragment, container, false);
	   		    
		// Fonts are read from the app's assets, and Typeface.createFromAsset throws if the file is
		// not found.
		typeface = Typeface.createFromAsset(getActivity().getAssets(),
				"Museo100-Regular.otf");
		typeface_300 = Typeface.createFromAsset(getActivity().getAssets(),
				"Museo300-Regular.otf");
		setFields();
		setListeners();
		
		// Must come after setFields, because it writes to the text views. It must also come before
		// the map callback, which parses latitud and longitud.
		muestraDatos();

		// On the first view of this fragment instance, a new map fragment is created and committed
		// into R.id.map.
		if (mSupportMapFragment == null) {
			
			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction fragTransaction = fragmentManager.beginTransaction();

			mSupportMapFragment = SupportMapFragment.newInstance();
			fragTransaction.replace(R.id.map, mSupportMapFragment).commit();

		} 
	      
		if(mSupportMapFragment != null){
    	  	mSupportMapFragment.getMapAsync(new OnMapReadyCallback() {
	  			@Override
	  			public void onMapReady(GoogleMap googleMap) {
	  			  if (googleMap != null) {
	  				googleMap.getUiSettings().setAllGesturesEnabled(true);
	  				MapsInitializer.initialize(getActivity());            			
	  				// Zoom 16 frames the area around the clinic. latitud and longitud must be
	  				// numeric strings, because Double.parseDouble throws on null or non-numeric
	  				// text.
	  				googleMap.animateCamera(CameraUpdateFactory.newCameraPosition
	  						           (new CameraPosition.Builder().target
	  						           (new LatLng(Double.parseDouble(latitud), Double.parseDouble(longitud)))
	  				.zoom(16).build()));            		
	  				googleMap.addMarker(new MarkerOptions()
	  							.position
	  				(new LatLng(Double.parseDouble(latitud), Double
	  							     .parseDouble(longitud)))
	  								 .title(nombreclinica));
	  			  }
	  			}
	  		});
		}
		return rootView;
	}
	
	private void muestraDatos() {
		
		// Loads the preferences through the helper before the stored clinic values are read.
		shared = ssp.getSharedPreferences(shared,
	            getActivity()
	            );
		
		 idclinicas = shared.getString("idclinicas", "");
		 // Requires CodCli to be stored as an integer string; Integer.parseInt throws on the empty
		 // default.
		 CodCli = Integer.parseInt(shared.getString("CodCli", ""));
		 
		 // Reads the argument bundle. Keys are case-sensitive: the phone uses lowercase
		 // "telefono", while the other keys are capitalised.
		 titulo.setText(getArguments().getString("Alias"));
   	 	 direccion.setText(getArguments().getString("Direccion"));
   	 	 horario.setText(getArguments().getString("Horario")); 	 
     	 telefono.setText(getArguments().getString("telefono"));
     	 latitud = getArguments().getString("Latitud"); 	
     	 longitud = getArguments().getString("Longitud");
     	 nombreclinica = "";
	}

	/**
	 * Kept in a field so onCreateView can tell whether it has already created a map fragment.
	 */
	private SupportMapFragment mSupportMapFragment;

	/**
	 * Called when the view in the layout has been inflated.
	 */
	private void setFields() {
					
			titulo = (AutoResizeTextView) rootView.findViewById(R.id.titulo);
			direccion = (TextView) rootView.findViewById(R.id.direccion);
			horario = (TextView) rootView.findViewById(R.id.horario);
			telefono = (TextView) rootView.findViewById(R.id.telefono);
			labeldireccion = (TextView) rootView.findViewById(R.id.labeldireccion);
			labelhorario = (TextView) rootView.findViewById(R.id.labelhorario);
			labeltelefono = (TextView) rootView.findViewById(R.id.labeltelefono);
			btnRuta = (Button) rootView.findViewById(R.id.btnRuta);
			btnSedes = (Button) rootView.findViewById(R.id.btnSedes);
				
			titulo.setTypeface(typeface);
			direccion.setTypeface(typeface_300);
			telefono.setTypeface(typeface_300);
			horario.setTypeface(typeface_300);
			labeldireccion.setTypeface(typeface);
			labeltelefono.setTypeface(typeface);
			labelhorario.setTypeface(typeface);
			btnRuta.setTypeface(typeface);
			btnSedes.setTypeface(typeface);
				
			// The sites button is hidden, and its click listener below does nothing.
			btnSedes.setVisibility(View.GONE);
				
		}
	/**
	 * Sets the click listeners for the phone, address and buttons.
	 */
	private void setListeners() {
		
		telefono.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Builds "tel:+" plus the trimmed text; for example, " 123456789 " gives
				// "tel:+123456789". ACTION_CALL dials directly and needs the CALL_PHONE
				// permission.
				Intent callIntent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:+"+telefono.getText().toString().trim()));
			    callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    startActivity(callIntent); 		
			}
		});

		rutaListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// "geo:0,0?q=" asks a maps app to search for the address text instead of going to
				// fixed coordinates.
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q="+direccion.getText().toString()));
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        startActivity(i);         
			}
		};
		
		// The address text and the route button share the same listener.
		direccion.setOnClickListener(rutaListener);
		btnRuta.setOnClickListener(rutaListener);
		
		sedesListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		};
		
		btnSedes.setOnClickListener(sedesListener);
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();

	}	

	@Override
	public void onDestroy() {		
		super.onDestroy();
		
		
	}
	
	@Override
	public void onDestroyView() {		
		super.onDestroyView();
				
		// Looks up the fragment sitting in R.id.map through the activity's support fragment
		// manager and removes it in a new transaction.
		FragmentManager fm = getActivity().getSupportFragmentManager();
		Fragment mapFragment = fm.findFragmentById(R.id.map);
		FragmentTransaction ft = fm.beginTransaction();
		ft.remove(mapFragment);
		ft.commit();		
		
	}
	
	
}
