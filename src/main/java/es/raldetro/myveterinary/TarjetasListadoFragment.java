/*
 * Shows the available cards as an image grid. onCreateView looks up the grid and stores the
 * recipient, email and text passed in. It then starts an MVAsyncTask that fetches the card list
 * from TARJETAS_URL. After the fetch, "nok" brings up a connection-error dialog; otherwise the
 * adapter and click listener are set when total is above zero. Tapping a cell opens
 * TarjetaDetalleFragment with that card's image and idpostales plus the stored form values, so
 * typed text survives choosing a card.
 */
package es.raldetro.myveterinary;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import es.raldetro.config.Config;
import es.raldetro.util.MVAsyncTask;
import es.raldetro.util.MVAsyncTask.OnMVAsyncTaskListener;
import es.raldetro.util.MVJSONHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TarjetasListadoFragment extends Fragment {

	private View rootView;
	private GridView gridView;
	private TarjetasListadoAdapter mAdapter;
	private OnItemClickListener gridViewListener;

    /**
     * arrDatos and total are set by the background step only when the result is "ok", and
     * getListData reads exactly total entries from arrDatos.
     */
    private JSONArray arrDatos;
    private int total;
    ArrayList<TarjetasListadoItem> listData;
    
    private String jsonResult;
	private String destinatario;
	private String email;
	private String texto;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		rootView = inflater.inflate(R.layout.tarjetaslistado_fragment, container, false);

		setFields();
		initData();
		getData();
		return rootView;
	}	

	/**
	 * Without arguments the three strings stay null and are passed on as null when a card is
	 * tapped. With arguments, a missing key becomes an empty string.
	 */
	private void initData() {
		if (getArguments() != null) {
			destinatario = getArguments().getString("destinatario","");
			email = getArguments().getString("email","");
			texto = getArguments().getString("texto","");
		}
	}

	private void setFields() {
		gridView = (GridView) rootView.findViewById(R.id.gridviewtarjetas);
	}

	private void setAdapters() {
		mAdapter = new TarjetasListadoAdapter(getActivity(), getListData());
		gridView.setAdapter(mAdapter);
	}

	private void setListeners() {
		gridViewListener = new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {		
				
				Bundle args = new Bundle();
				args.putString("Imagen", listData.get(position).getImagen());   
				args.putString("destinatario", destinatario);
				args.putString("email", email);    
				args.putString("texto", texto);
				// Sent as an int; the detail fragment reads it back with getInt for its send
				// request.
				args.putInt("idpostales", listData.get(position).getIdpostales());
				
		        TarjetaDetalleFragment fragment = new TarjetaDetalleFragment();
		        fragment.setArguments(args);
		        switchFragment(fragment);
			}
		};
		gridView.setOnItemClickListener(gridViewListener);
	}
	
	private void getData() {
		
		MVAsyncTask task = new MVAsyncTask(getActivity());
		task.setMVAsyncTaskListener(new OnMVAsyncTaskListener() {
			
			@Override
			public void onAsyncTaskPreExecute(MVAsyncTask task) {
			}
			@Override
			public void onAsyncTaskProgressUpdate(MVAsyncTask task) {
			}
			@Override
			public void onAsyncTaskPostExecute(MVAsyncTask task) {
					// Returns when the fragment is no longer attached, since both the dialog and
					// the adapter need the activity.
					if (getActivity() == null)
						return;
					if (jsonResult.equals("nok")) {
						AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
						alertDialog.setMessage("Error de conexión");
						alertDialog.show();
					}
					else {
						// When total is 0, no adapter or click listener is set, so the grid stays
						// empty and cannot be tapped.
						if (total > 0) {
							setAdapters();
							setListeners();	
						}
					} 
			}				
			@Override
			public void onAsyncTaskDoInBackground(MVAsyncTask task) {
				
				JSONObject json;
				try {
				// The list request is sent with no parameters.
				json = new JSONObject(MVJSONHelper.getJSONFromUrl(Config.TARJETAS_URL, null));
				jsonResult = json.getString("result");

				if (jsonResult.equals("ok")) {
                	total  = json.getInt("total");
                	arrDatos = json.getJSONArray("datos");
				}
				} catch (Exception e) {
					jsonResult = "nok";
					e.printStackTrace();
				}
			}
		});
		task.execute();
	}

	/**
	 * Rebuilds listData on each call, and this same list is handed to the adapter. The click
	 * listener's positions therefore match the grid's. A JSONException stops the loop and returns
	 * the entries read so far.
	 */
	private ArrayList<TarjetasListadoItem> getListData() {
		listData = new ArrayList<TarjetasListadoItem>();
	      JSONObject tarjeta;
		try {
		      for (int i = 0; i < total; i++) {
		    	tarjeta = (JSONObject) arrDatos.get(i);
		    	listData.add(new TarjetasListadoItem(
		    			tarjeta.getInt("idpostales"), 
		    			tarjeta.getString("Imagen")));	
		      }
		} catch (JSONException e) {
			e.printStackTrace();
		}
	    return listData;
	}

	private void switchFragment(Fragment fragment) {
		if (getActivity() == null)
			return;

		if (getActivity() instanceof DashboardActivity) {
			DashboardActivity dashboardActivity = (DashboardActivity) getActivity();
			dashboardActivity.switchContent(fragment, false, true);			
		}
	}

}
