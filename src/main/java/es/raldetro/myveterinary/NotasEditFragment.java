/*
 * Edits one note for the client whose code is kept in secure preferences. onCreateView reads the
 * note id, the origin flag and the pet code from the arguments. setFields, setListeners and
 * muestraDatos then fill the form from the notes database and the stored pet list. The pet spinner
 * keeps CodigoAnimal and NombreMascota in step with the selection, and guardar either inserts a
 * new row or updates the existing one. Save, delete and back each replace this fragment with the
 * note list, passing on the origin flag and the current pet code.
 */
package es.raldetro.myveterinary;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.securepreferences.SecurePreferences;

import es.raldetro.util.NotasDBAdapter;
import es.raldetro.util.SecureSharedPreferences;

import java.sql.Date;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONException;

public class NotasEditFragment extends Fragment implements DashboardActivity.OnBackPressedListener {

	/**
	 * Static, so shared by every instance; setFields sets curDate to today's date each time the
	 * form is built, and guardar saves it as the note's date.
	 */
	public static String curText = "";
	public static String curDate = "";

	private EditText Titulo;
	private Spinner spinnerMascota;
	private EditText Texto;
	private TextView Fecha;
	private TextView Mascota;

	private View rootView;
	private SecurePreferences shared;
	private SecureSharedPreferences ssp = new SecureSharedPreferences();


	private Typeface typeface;
	private Typeface typeface_300;
	/**
	 * When 1, the pet spinner and its label are hidden and the pet code comes from the arguments.
	 */
	private int fromAnimal;
	/**
	 * 0 means no pet, 999999 means all pets, and any other value is a "CodigoAnimal" from the
	 * stored pet list.
	 */
	private int CodigoAnimal;
	private String NombreMascota;
	/**
	 * muestraDatos stores a spinner position here, while switchMascota and getNombreMascota store
	 * a pet-list index.
	 */
	private int indexMascota;

	private JSONArray arrMascotas = null;
	private int totalMascotas;
	private String[] arrNombres;
	private String jsonResult = null;

	private NotasDBAdapter mDbHelper;
	private Cursor nota;

	private AdapterView.OnItemSelectedListener spinnerListener;
	/**
	 * Null or 0 means the note is not saved yet; guardar sets it after a successful insert, so a
	 * second save updates instead of inserting again.
	 */
	private Long id;
	private int CodCli;
	private String strTitulo;
	private String strTexto;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {


		rootView = inflater.inflate(R.layout.notasedit_fragment, container,
				false);
		setHasOptionsMenu(true);

		typeface = Typeface.createFromAsset(getActivity().getAssets(), "Museo100-Regular.otf");
		typeface_300 = Typeface.createFromAsset(getActivity().getAssets(), "Museo300-Regular.otf");
		mDbHelper = new NotasDBAdapter(getActivity());
		mDbHelper.open();
		//Indicamos que esta es la activdad que va a recibir los eventos
		// de tecla, porque estan relacionados con @Override onBackPressed()
		//en el Activity contenedor.

		((DashboardActivity) getActivity()).setOnBackPressedListener(this);

		NombreMascota = "Ninguna mascota";
		CodigoAnimal = 0;
		indexMascota = 0;

		Bundle arguments = getArguments();
		// The list's add button stores "id" as an int; Bundle.getLong reads that mismatched type
		// back as the default 0, so that path also counts as a new note.
		id = (arguments != null ? getArguments().getLong("id") : null);
		fromAnimal = getArguments().getInt("fromAnimal");
		CodigoAnimal = getArguments().getInt("CodigoAnimal");

		shared = ssp.getSharedPreferences(shared,getActivity());
		// CodCli must be stored as an integer string, because parseInt throws on the empty
		// default.
		CodCli = Integer.parseInt(shared.getString("CodCli",""));
		// setFields must find the views before the other two steps use them. The listener is
		// attached before muestraDatos sets the adapter and selection, so that selection reaches
		// switchMascota through the spinner.
		setFields();
		setListeners();
		muestraDatos();

		return rootView;
	}


	private void setFields() {
		spinnerMascota = (Spinner) rootView.findViewById(R.id.spinnerMascota);
		Titulo = (EditText) rootView.findViewById(R.id.title);


		Texto = (EditText) rootView.findViewById(R.id.body);


		Fecha = (TextView) rootView.findViewById(R.id.notelist_date);
		Mascota = (TextView) rootView.findViewById(R.id.mascota);

		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(Titulo, 0);
		// Forces the soft keyboard open so the title can be typed at once.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		Titulo.requestFocus();

		Date dt=new Date(System.currentTimeMillis());
		// Formats day, month and year without zero padding, separated by slashes.
		SimpleDateFormat df = new SimpleDateFormat("d'/'M'/'y");
		curDate = df.format(dt);

		Fecha.setText(curDate);

		if (fromAnimal==1) {
			spinnerMascota.setVisibility(View.GONE);
			Mascota.setVisibility(View.GONE);
		}

	}

	private void setListeners() {

		spinnerListener = new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view,
									   int position, long id) {
				switchMascota(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				// Only the name is cleared; CodigoAnimal keeps its last value.
				NombreMascota = "";

			}
		};

		spinnerMascota.setOnItemSelectedListener(spinnerListener);
	}

	private void muestraDatos() {
		String datosMascotas = shared.getString("datosMascotas", null);

		// Only a stored note is loaded; the row is looked up by both its id and the client code.
		if(id != null && id > 0) {
			nota = mDbHelper.get(id,CodCli);
			// Lets the activity manage the cursor's lifecycle.
			getActivity().startManagingCursor(nota);

			Titulo.setText(nota.getString(nota.getColumnIndexOrThrow("titulo")));
			Texto.setText(nota.getString(nota.getColumnIndexOrThrow("texto")));
			curText = nota.getString(nota.getColumnIndexOrThrow("texto"));
			CodigoAnimal = nota.getInt(nota.getColumnIndexOrThrow("codigoanimal"));
			NombreMascota = nota.getString(nota.getColumnIndexOrThrow("nombremascota"));
			// Names are stored with underscores in place of spaces, as guardar writes them.
			NombreMascota = NombreMascota.replace('_' , ' ');

			if (CodigoAnimal == 0)
				indexMascota=0;
			if (CodigoAnimal == 999999)
				indexMascota=1;

		}

		// If this count is larger than the JSON array, getJSONObject throws; the catch below stops
		// the loop and leaves the remaining names null.
		totalMascotas = Integer.parseInt(shared.getString("totalMascotas", "0"));

		// Two fixed entries come first, so pet i sits at position i+2. With 3 pets the array has
		// 5 entries and the last pet is at 4. Without stored pets only the fixed entries are shown.
		arrNombres = new String[totalMascotas+2];
		arrNombres[0] = getString(R.string.Ninguna_mascota);
		arrNombres[1] = getString(R.string.Todas_las_mascotas);

		if(datosMascotas != null) {
			try {
				arrMascotas = new JSONArray(datosMascotas);


				if (CodigoAnimal == 0)
					indexMascota=0;
				if (CodigoAnimal == 999999)
					indexMascota=1;


				// For example, if the pet at list index 1 has the current code, indexMascota
				// becomes 3 so the spinner opens on that pet.
				for (int i = 0; i < totalMascotas; i++) {
					arrNombres[i+2] = arrMascotas.getJSONObject(i).getString("Nombre");
					if(CodigoAnimal == arrMascotas.getJSONObject(i).getInt("CodigoAnimal")){
						indexMascota = i+2;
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

	/**
	 * Reads the form, resolves the pet name from the current code, then inserts when id is null or
	 * 0 and otherwise updates.
	 */
	private void guardar() {
		String title = Titulo.getText().toString();
		String texto = Texto.getText().toString();
		// The return value is ignored; the call works only by setting NombreMascota. Codes 0 and
		// 999999 match no stored pet, so they keep the name set by switchMascota.
		getNombreMascota();

		if (id == null || id == 0) {
			// This local id shadows the field; only a positive row id is copied into this.id.
			long id = mDbHelper.add(CodigoAnimal, NombreMascota.replace(' ', '_'), CodCli ,title, texto, curDate);
			if (id > 0) {
				this.id = id;
			} else {
				Log.e("saveState", "failed to create nota");
			}
		} else {
			if (!mDbHelper.update(id, CodigoAnimal, NombreMascota.replace(' ', '_'), CodCli,title, texto, curDate)) {
				Log.e("saveState", "failed to update nota");
			}
		}

	}

	/**
	 * Position 0 maps to code 0, position 1 maps to 999999, and a higher position maps to pet-list
	 * index position-2 (position 4 reads pet 2).
	 */
	private void switchMascota(int position) {

		//Ninguna Mascota
		if(position == 0) {
			NombreMascota = "Ninguna mascota";
			CodigoAnimal = 0;

		}
		//Todas las Mascota
		else if (position == 1) {
			NombreMascota = "Todas las mascotas";
			CodigoAnimal = 999999;
		}
		else {
			try {
				indexMascota = position -2;
				NombreMascota = arrMascotas.getJSONObject(indexMascota).getString("Nombre");
				CodigoAnimal = arrMascotas.getJSONObject(indexMascota).getInt("CodigoAnimal");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		menuInflater.inflate(R.menu.notas_menu, menu);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Fragment fragment;
		// The target list receives the origin flag and the current pet code, so it can reopen on
		// the same pet.
		Bundle bundleSwitch = new Bundle();

		bundleSwitch.putInt("fromAnimal", fromAnimal);
		bundleSwitch.putInt("CodigoAnimal", CodigoAnimal);

		fragment = new NotasListadoFragment();
		fragment.setArguments(bundleSwitch);

		switch (item.getItemId()) {
			case R.id.menu_save:
				guardar();
				switchFragment(fragment);
				return true;
			case R.id.menu_delete:
				// The note's cursor is closed before its row is deleted.
				if (nota != null) {
					nota.close();
					nota = null;
				}
				if (id != null) {
					mDbHelper.del(id);
				}

				switchFragment(fragment);
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}


	/**
	 * Clearing the listener stops the activity from routing further back presses to this fragment.
	 */
	@Override
	public void doBack() {

		((DashboardActivity) getActivity()).setOnBackPressedListener(null);

		Fragment fragment;

		Bundle bundleSwitch = new Bundle();
		bundleSwitch.putInt("fromAnimal", fromAnimal);
		bundleSwitch.putInt("CodigoAnimal", CodigoAnimal);


		fragment = new NotasListadoFragment();
		fragment.setArguments(bundleSwitch);

		switchFragment(fragment);


	}

	/**
	 * Does nothing if the fragment is detached or its host is not a DashboardActivity.
	 */
	private void switchFragment(Fragment fragment){
		if (getActivity() == null)
			return;

		if (getActivity() instanceof DashboardActivity) {
			DashboardActivity dashboard = (DashboardActivity) getActivity();
			dashboard.switchContent(fragment, false,false);


		}
	}

	// Sets NombreMascota from the stored pet list for the current CodigoAnimal
	private String getNombreMascota() {
		String datosMascotas = shared.getString("datosMascotas", null);
		int totalMascotas = Integer.parseInt(shared.getString("totalMascotas", "0"));


		if(datosMascotas != null) {
			try {


				JSONArray arrMascotas = new JSONArray(datosMascotas);

				// If several entries share the code, the last one's name is kept; with no match,
				// NombreMascota stays as it was.
				for (int i = 0; i < totalMascotas; i++) {
					if(CodigoAnimal == arrMascotas.getJSONObject(i).getInt("CodigoAnimal")){
						indexMascota = i;
						NombreMascota = arrMascotas.getJSONObject(i).getString("Nombre");
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return "";

	}

	/**
	 * EditText that paints a blue rule one pixel below each text baseline. It draws at least
	 * enough rules to fill its height: at 400 px high with 40 px lines, it paints 10 rules even if
	 * only 3 lines hold text.
	 */
	public static class LineEditText extends EditText {
		private Rect mRect;
		private Paint mPaint;

		public LineEditText(Context context, AttributeSet attrs) {
			super(context, attrs);
			mRect = new Rect();
			mPaint = new Paint();
			mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			mPaint.setColor(Color.BLUE);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			int count = (getHeight() / getLineHeight());
			if (count < getLineCount())
				count = getLineCount();

			Rect r = mRect;
			Paint paint = mPaint;
			int baseline = getLineBounds(0, r);

			for (int i = 0; i < count; i++) {


				canvas.drawLine(r.left, baseline + 1, r.right, baseline + 1,
						paint);
				baseline += getLineHeight();

				super.onDraw(canvas);
			}
		}
	}

	/**
	 * Resources.getIdentifier returns 0 when no string resource has that name.
	 */
	public int getStringIdentifier(String strName) {

		return this.getActivity().getResources().getIdentifier(strName, "string", getActivity().getPackageName());

	}
}
