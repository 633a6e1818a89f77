/*
 * Lists the client's notes, filtered either by a pet chosen in a spinner or by the pet passed in
 * the arguments when opened from a pet screen. onCreateView reads the client code and opens the
 * database, then builds the spinner, and fillData attaches a cursor adapter. Each spinner
 * selection runs switchMascota and then refillData, which swaps in a new cursor. Tapping a row or
 * the add button opens NotasEditFragment. Back returns to the pet's main screen or to the pet
 * list, depending on the origin flag.
 */
package es.raldetro.myveterinary;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.securepreferences.SecurePreferences;

import es.raldetro.util.NotasDBAdapter;
import es.raldetro.util.SecureSharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

public class NotasListadoFragment extends ListFragment implements DashboardActivity.OnBackPressedListener {

	SimpleCursorAdapter adapter;

	/**
	 * -1 means all notes, 999999 all pets, 0 no pet, and any other value a stored pet's code.
	 */
	private int CodigoAnimal = -1;
	private Spinner spinnerMascota;
	private TextView noData;

	private JSONArray arrMascotas = null;
	private int totalMascotas;
	private String [] arrNombres;
	private String NombreMascota = "";
	private int indexMascota;
	private int fromAnimal;
	private AdapterView.OnItemSelectedListener spinnerListener;
	private NotasDBAdapter mDbHelper;
	private ListView list;
	private String jsonResult = null;
	private View rootView;
	private SecurePreferences shared;
	private SecureSharedPreferences ssp = new SecureSharedPreferences();
	private int CodCli;



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.notaslistado, container, false);



		//Indicamos que esta es la activdad que va a recibir los eventos
		// de tecla, porque estan relacionados con @Override onBackPressed()
		//en el Activity contenedor.
		((DashboardActivity) getActivity()).setOnBackPressedListener(this);

		shared = ssp.getSharedPreferences(shared,getActivity());
		CodCli = Integer.parseInt(shared.getString("CodCli",""));

		Bundle arguments = getArguments();
		// Without arguments, the fragment behaves as if it was not opened from a pet.
		fromAnimal = (arguments != null ? getArguments().getInt("fromAnimal") : 0);
		mDbHelper = new NotasDBAdapter(getActivity());
		mDbHelper.open();
		// setFields must find the spinner before the block below hides it; setAdapters then reads
		// CodigoAnimal to choose the preselected entry.
		setFields();
		if (fromAnimal==1) {
			CodigoAnimal = getArguments().getInt("CodigoAnimal");
			spinnerMascota.setVisibility(View.GONE);
		}

		setAdapters();
		fillData();


		return rootView;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		// The list's cursor and the database opened in onCreateView are released with the view.
		adapter.changeCursor(null);
		mDbHelper.close();
		super.onDestroyView();
	}

	private void setFields() {
		spinnerMascota = (Spinner) rootView.findViewById(R.id.spinnerMascota);

		spinnerListener = new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
									   int position, long arg3) {
				// The pet fields must be updated first, because refillData queries with
				// CodigoAnimal.
				switchMascota(position);
				refillData();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		};

		spinnerMascota.setOnItemSelectedListener(spinnerListener);

		Button addNoteButton = (Button) rootView.findViewById(R.id.addnotebutton);
		addNoteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Fragment fragment;
				Bundle bundleSwitch = new Bundle();

				bundleSwitch.putInt("fromAnimal", fromAnimal);
				// Stored as an int, so the edit fragment reads it back as 0 and treats the note as
				// new.
				bundleSwitch.putInt("id", 0);
				bundleSwitch.putInt("CodigoAnimal", CodigoAnimal);
				bundleSwitch.putString("NombreMascota",NombreMascota);
				fragment = new NotasEditFragment();
				fragment.setArguments(bundleSwitch);
				switchFragment(fragment);
			}
		});

		noData = (TextView) rootView.findViewById(R.id.noData);
	}

	/**
	 * indexMascota stays 0 ("all notes") unless a stored pet matches CodigoAnimal.
	 */
	private void setAdapters() {
		String datosMascotas = shared.getString("datosMascotas", null);
		totalMascotas = Integer.parseInt(shared.getString("totalMascotas", "0"));

		// Three fixed entries come first, so pet i is at i+3. With 2 pets the array has 5
		// entries. Without stored pets only the fixed entries are shown.
		arrNombres = new String[totalMascotas+3];
		arrNombres[0] = getString(R.string.todos_los_mensajes);
		arrNombres[1] = getString(R.string.Todas_las_mascotas);
		arrNombres[2] = getString(R.string.Ninguna_mascota);

		if(datosMascotas != null) {
			try {
				arrMascotas = new JSONArray(datosMascotas);


				// For example, with two pets, a code that matches the second one selects position
				// 4.
				for (int i = 0; i < totalMascotas; i++) {
					arrNombres[i+3] = arrMascotas.getJSONObject(i).getString("Nombre");
					if(CodigoAnimal == arrMascotas.getJSONObject(i).getInt("CodigoAnimal")){
						indexMascota = i+3;
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Create an ArrayAdapter using the string array and a default spinner layout
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, arrNombres);

		// Specify the layout to use when the list of choices appears
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// Apply the adapter to the spinner
		spinnerMascota.setAdapter(adapter);
		spinnerMascota.setSelection(indexMascota);



	}


	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		//Obtener el objeto seleccionado.

		Fragment fragment;



		fragment = new NotasEditFragment();
		Bundle bundleSwitch = new Bundle();
		// The id comes from the cursor's _id column, which SimpleCursorAdapter requires.
		bundleSwitch.putLong("id", id);
		bundleSwitch.putInt("fromAnimal", fromAnimal);
		// Otherwise the edit fragment takes the pet code from the stored note.
		if (fromAnimal==1)
			bundleSwitch.putInt("CodigoAnimal", CodigoAnimal);
		fragment.setArguments(bundleSwitch);
		switchFragment(fragment);

	}

	private void fillData() {

		Cursor notasCursor;
		// Unfiltered on first load unless the fragment was opened from a pet.
		if (fromAnimal==0||CodigoAnimal == -1)
		    notasCursor = mDbHelper.getAll(CodCli);
		else
			notasCursor = mDbHelper.getAllByMascota(CodigoAnimal,CodCli);

		if (notasCursor.getCount() == 0) {
			noData.setText(getString(R.string.no_hay_notas));
			noData.setVisibility(View.VISIBLE);
		} else {
			noData.setVisibility(View.GONE);
		}

		String[] from = new String[] { "titulo", "nombremascota", "fecha" };
		int[] to = new int[] { R.id.titulo, R.id.nombremascota, R.id.fecha };

		adapter = new SimpleCursorAdapter(getActivity(), R.layout.notaslistado_item,
				notasCursor, from, to,SimpleCursorAdapter.FLAG_AUTO_REQUERY);

		//Agregar el translate
		SimpleCursorAdapter.ViewBinder binder = new SimpleCursorAdapter.ViewBinder(){
			@Override
			public boolean setViewValue(View view, Cursor cursor,int column) {

				// Cursor column 2 is treated as a string resource name: an existing resource shows
				// its localized text, otherwise underscores become spaces. Returning false leaves
				// the other columns to the default binding.
				if (column == 2) // Column index from your Cursor
				{
					String theStringFromDB =  cursor.getString(column);
					TextView tv = (TextView)view;

					if (getStringIdentifier(theStringFromDB)==0)
						tv.setText(theStringFromDB.replace('_' , ' '));
					else
						tv.setText(getString(getStringIdentifier(theStringFromDB)));
					return true;
				}
				return false;

			}
		};

		adapter.setViewBinder(binder);

		this.setListAdapter(adapter);
	}

	private void refillData() {
		Cursor notasCursor;
		// Only -1 lists everything; 999999 and 0 are passed to the per-pet query like any other
		// code.
		if(CodigoAnimal == -1)
			notasCursor = mDbHelper.getAll(CodCli);
		else
			notasCursor = mDbHelper.getAllByMascota(CodigoAnimal,CodCli);

		// changeCursor also closes the previous cursor.
		adapter.changeCursor(notasCursor);

	}
	/**
	 * Removes this fragment and clears the back listener before navigating.
	 */
	@Override
	public void doBack() {
		//Detecta el evento del back button.

		getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
		((DashboardActivity) getActivity()).setOnBackPressedListener(null);

		if (fromAnimal==1) {
			Bundle bundle = new Bundle();
			bundle.putInt("notificacion", 0);
			MascotaPrincipalFragment mascotaPrincipal = new MascotaPrincipalFragment();
			mascotaPrincipal.setArguments(bundle);
			switchFragment(mascotaPrincipal);
		} else {
			switchFragment(new MascotaListadoFragment());
		}


	}

	private void switchFragment(Fragment fragment){
		if (getActivity() == null)
			return;

		if (getActivity() instanceof DashboardActivity) {
			DashboardActivity dashboard = (DashboardActivity) getActivity();
			dashboard.switchContent(fragment, false,false);

		}
	}

	/**
	 * Positions 0 to 2 are the fixed entries; higher positions map to pet-list index position-3
	 * (position 5 reads pet 2).
	 */
	private void switchMascota(int position) {

		//TODOS LOS MENSAJES
		if(position == 0) {
			NombreMascota = getString(R.string.todos_los_mensajes);
			CodigoAnimal = -1;
		}
		//TODAS LAS MASCOTAS
		else if (position == 1) {
			NombreMascota = getString(R.string.Todas_las_mascotas);
			CodigoAnimal = 999999;
		}
		//NINGUNA MASCOTA
		else if (position == 2) {
			NombreMascota = getString(R.string.Ninguna_mascota);
			CodigoAnimal = 0;
		}
		//ALGUNA MASCOTA
		else {
			try {
				indexMascota = position - 3;
				NombreMascota = arrMascotas.getJSONObject(indexMascota).getString("Nombre");
				CodigoAnimal = arrMascotas.getJSONObject(indexMascota).getInt("CodigoAnimal");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns 0 when no string resource has that name, which the binder uses as its fallback test.
	 */
	public int getStringIdentifier(String strName) {

		return this.getActivity().getResources().getIdentifier(strName, "string", getActivity().getPackageName());

	}
}
