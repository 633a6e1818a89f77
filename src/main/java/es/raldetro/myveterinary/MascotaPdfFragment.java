/*
 * Displays the PDF linked by the "PDF" argument in a WebView by loading a converter page, with the
 * link URL-encoded as its query parameter. The other arguments (title, text, image, tipo, pet
 * name) are kept only so the back button can rebuild MascotaDetalleFragment with the same bundle.
 * A progress dialog opens at the first loaded resource and is dismissed when the page finishes.
 */
package es.raldetro.myveterinary;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.fragment.app.Fragment;

public class MascotaPdfFragment extends Fragment {
	private WebView webView;
	private Button btnVolver;
	private View rootView;
	private View.OnClickListener btnVolverListener;
	ProgressDialog progrDialog;
	private String strPDF, strTitulo, strTexto, strImagen, tipo, nombre;

	/**
	 * initData must come first, because setWebView reads strPDF and the back listener reads the
	 * other strings.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.mascotapdf_fragment, container,
				false);
		initData();
		setFields();
		setWebView();
		setListeners();
		return rootView;
	}

	private void initData() {
		strPDF = this.getArguments().getString("PDF");
		strTitulo = this.getArguments().getString("Titulo");
		strTexto = this.getArguments().getString("Texto");
		strImagen = this.getArguments().getString("Imagen");
		tipo = this.getArguments().getString("tipo");
		nombre = this.getArguments().getString("NombreMascota");
	}

	private void setFields() {
		webView = (WebView) rootView.findViewById(R.id.webView);
		btnVolver = (Button) rootView.findViewById(R.id.btnVolver);
	}

	private void setListeners() {
		btnVolverListener = new View.OnClickListener() {
			// The listener's bundle is created once and reused on every click, with each key
			// overwritten.
			Fragment fragment = null;
			Bundle data = new Bundle();

			@Override
			public void onClick(View v) {
				data.putString("Imagen", strImagen);
				data.putString("PDF", strPDF);
				data.putString("Titulo", strTitulo);
				data.putString("Texto", strTexto);
				data.putString("tipo", tipo);
				data.putString("NombreMascota", nombre);

				fragment = new MascotaDetalleFragment();

				fragment.setArguments(data);
				switchFragment(fragment);
			}
		};

		btnVolver.setOnClickListener(btnVolverListener);
	}

	private void setWebView() {
		webView.getSettings().setJavaScriptEnabled(false);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);
		webView.setWebViewClient(new WebViewClient() {

			public void onLoadResource(WebView view, String url) {

				// Only the first resource creates the dialog. After dismissal the field stays
				// non-null, so later loads show no new dialog.
				if (progrDialog == null) {
					progrDialog = new ProgressDialog(getActivity());
					progrDialog.show();
				}

			}

			public void onPageFinished(WebView view, String url) {
				// If the page finishes before any resource callback, progrDialog is still null and
				// the exception is caught here.
				try {
					progrDialog.dismiss();
				} catch (Exception exception) {
					exception.printStackTrace();
				}
			}

			// Returning false lets this WebView follow links itself instead of handing them to
			// another app.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return false;
			}
		});

        // Uri.encode escapes the PDF link so it travels as a single query value.
        webView.loadUrl("https://www.pdfviewer.example/app/convertpdf.php?url=" + Uri.encode(strPDF));

	}
	
	private void switchFragment(Fragment fragment) {
		if (getActivity() == null)
			return;

		if (getActivity() instanceof DashboardActivity) {
			DashboardActivity dashboard = (DashboardActivity) getActivity();
			dashboard.switchContent(fragment,true,true);
		}

	}


}
