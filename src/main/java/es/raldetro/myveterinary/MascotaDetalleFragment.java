/*
 * Shows one item taken entirely from the fragment arguments, with only the image fetched over the
 * network. From there it moves on through DashboardActivity's back stack, either to the PDF screen
 * with the same arguments or to the item list of the same tipo.
 */
package es.raldetro.myveterinary;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;

import es.raldetro.config.Config;

/**
 * One news, tip or curiosity: its image, title and HTML text, a button to its PDF when it has one,
 * and Volver back to the list of the same tipo.
 */
public class MascotaDetalleFragment extends Fragment {

	private View rootView;
	private ImageView Imagen;
	private TextView Titulo;
	private TextView Texto;
	private Button btnPDF;
	private Button btnVolver;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.mascotadetalle_fragment, container, false);
		Imagen = (ImageView) rootView.findViewById(R.id.Imagen);
		Titulo = (TextView) rootView.findViewById(R.id.Titulo);
		Texto = (TextView) rootView.findViewById(R.id.Texto);
		btnPDF = (Button) rootView.findViewById(R.id.btnPDF);
		btnVolver = (Button) rootView.findViewById(R.id.btnVolver);

		final Bundle args = getArguments();
		// The stored file name is appended to the news image folder, and ic_subirfoto shows until
		// Picasso finishes loading.
		Picasso.with(getActivity()).load(Config.MASCOTA_NOTICIAS_IMAGEN_URL + args.getString("Imagen"))
				.placeholder(R.drawable.ic_subirfoto).into(Imagen);
		Titulo.setText(args.getString("Titulo"));
		Texto.setText(Html.fromHtml(args.getString("Texto")));

		// A missing PDF key reads as "", so an item without a PDF loses the button.
		if (args.getString("PDF", "").equals("")) {
			btnPDF.setVisibility(View.GONE);
		}
		btnPDF.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Fragment fragment = new MascotaPdfFragment();
				// A copy of the whole bundle, so the PDF screen receives the same keys, tipo
				// included.
				fragment.setArguments(new Bundle(args));
				switchFragment(fragment);
			}
		});

		btnVolver.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The list needs a badge argument; "" leaves its counters alone.
				Bundle data = new Bundle();
				data.putString("tipo", args.getString("tipo"));
				data.putString("badge", "");
				Fragment fragment = new MascotaNoticiasFragment();
				fragment.setArguments(data);
				switchFragment(fragment);
			}
		});
		return rootView;
	}

	/**
	 * Both calls push onto the back stack, so Back from the PDF or list screen returns here.
	 * Outside DashboardActivity a tap does nothing.
	 */
	private void switchFragment(Fragment fragment) {
		if (getActivity() instanceof DashboardActivity) {
			((DashboardActivity) getActivity()).switchContent(fragment, true, true);
		}
	}
}
