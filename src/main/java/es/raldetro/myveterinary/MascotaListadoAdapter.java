/*
 * Binds each MascotaListadoItem to a recycled row. When a row's picture is tapped, it hands the
 * choice of camera or gallery to the owning MascotaListadoFragment. The fragment later calls
 * cambiarImagen with the picked photo's Uri and the row's holder. The photo is then scaled and
 * sent as Base64 to the upload address on a worker thread, and the returned file name is written
 * into the stored datosMascotas before the row is updated on the UI thread. The holder's pos is
 * the state that ties the dialog, the fragment and the upload to one list position.
 */
package es.raldetro.myveterinary;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.securepreferences.SecurePreferences;
import com.squareup.picasso.Picasso;

import es.raldetro.config.Config;
import es.raldetro.util.Base64;
import es.raldetro.util.MVAsyncTask;
import es.raldetro.util.MVJSONHelper;
import es.raldetro.util.SecureSharedPreferences;
import es.raldetro.util.UICircularImage;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

/**
 * Rows of the pet list: picture, name, last visit and badge count. Tapping a picture offers to
 * take or choose a new photo for that pet, which is then uploaded.
 */
class MascotaListadoAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<MascotaListadoItem> mItems;
	/**
	 * The fragment that receives the photo choice and supplies scale.
	 */
	private MascotaListadoFragment fragment;

	/**
	 * Cached row views, kept as the row's tag; pos is the list position the row shows now.
	 */
	static class ViewHolder {
		int pos;
		UICircularImage Imagen;
		TextView Nombre;
		TextView UltimaVisita;
		TextView Badges;
	}

	public MascotaListadoAdapter(Context context, ArrayList<MascotaListadoItem> items, MascotaListadoFragment fragment) {
		mContext = context;
		mItems = items;
		this.fragment = fragment;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row keeps its holder, so the findViewById lookups happen only when a row is
		// first inflated.
		final ViewHolder viewHolder;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.mascotalistado_item, null);
			viewHolder = new ViewHolder();
			viewHolder.Imagen = (UICircularImage) convertView.findViewById(R.id.Imagen);
			viewHolder.Nombre = (TextView) convertView.findViewById(R.id.Nombre);
			viewHolder.UltimaVisita = (TextView) convertView.findViewById(R.id.UltimaVisita);
			viewHolder.Badges = (TextView) convertView.findViewById(R.id.Badges);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Rewritten on every bind, since a recycled row may now show another pet; the dialog and
		// cambiarImagen read it at tap time.
		viewHolder.pos = position;

		MascotaListadoItem item = mItems.get(position);
		viewHolder.Nombre.setText(item.getNombre());
		viewHolder.UltimaVisita.setText(item.getUltimaVisita());
		viewHolder.Badges.setText(String.valueOf(item.getBadges()));
		// INVISIBLE keeps the badge's space in the row while the count is zero.
		viewHolder.Badges.setVisibility(item.getBadges() > 0 ? View.VISIBLE : View.INVISIBLE);
		Picasso.with(mContext).load(Config.MASCOTA_IMAGEN_URL + item.getImagen()).placeholder(R.drawable.ic_subirfoto).into(viewHolder.Imagen);

		// A fresh listener on each bind replaces the one set for the row's previous pet.
		viewHolder.Imagen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Item 0 takes a photo and item 1 picks one from the gallery.
				CharSequence[] fotos = {mContext.getString(R.string.realizar_foto), mContext.getString(R.string.seleccionar_foto)};
				new AlertDialog.Builder(mContext).setItems(fotos, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							fragment.realizarFoto(viewHolder.pos);
						} else {
							fragment.seleccionarFoto(viewHolder.pos);
						}
					}
				}).show();
			}
		});
		return convertView;
	}

	/**
	 * Uploads the photo for the pet of the row whose holder is tag. The name the server gives
	 * becomes that pet's Imagen, in the row and in the stored datosMascotas.
	 */
	public void cambiarImagen(Uri uri, Object tag) {
		// tag must be a ViewHolder this adapter stored, or the cast throws.
		final int position = ((ViewHolder) tag).pos;
		final MascotaListadoItem item = mItems.get(position);
		final Bitmap bm;
		try {
			// A Uri that cannot be read as a bitmap ends here with a toast, and nothing is sent.
			bm = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), uri);
		} catch (Exception e) {
			Toast.makeText(mContext, "Fallo en la carga de la imagen", Toast.LENGTH_SHORT).show();
			return;
		}

		// A one-slot array lets the background step pass the server's reply to the post step,
		// since anonymous-class methods can only see final locals.
		final String[] imagen = new String[1];
		MVAsyncTask task = new MVAsyncTask(mContext);
		task.setMVAsyncTaskListener(new MVAsyncTask.OnMVAsyncTaskListener() {
			@Override
			public void onAsyncTaskPreExecute(MVAsyncTask task) {
			}

			@Override
			public void onAsyncTaskDoInBackground(MVAsyncTask task) {
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// Scaled by the fragment with 800 and 600 passed, then compressed at full JPEG
				// quality before Base64 encoding.
				fragment.scale(bm, 800, 600).compress(Bitmap.CompressFormat.JPEG, 100, stream);

				List<NameValuePair> params = new ArrayList<NameValuePair>(3);
				params.add(new BasicNameValuePair("imagen", Base64.encodeBytes(stream.toByteArray())));
				params.add(new BasicNameValuePair("CodigoAnimal", String.valueOf(item.getCodigoAnimal())));
				// Passing null always builds a new SecurePreferences for this context.
				SecurePreferences shared = new SecureSharedPreferences().getSharedPreferences(null, mContext);
				params.add(new BasicNameValuePair("idclinicas", shared.getString("idclinicas", "")));
				// Spaces are stripped from the reply, so " 0 " still counts as refused.
				imagen[0] = MVJSONHelper.getJSONFromUrl(Config.TARJETAS_IMAGEN_UPLOAD_URL, params).replace(" ", "");

				// "0" means the server refused the image, and "" that it was not reached.
				if (!imagen[0].equals("0") && !imagen[0].equals("")) {
					try {
						// Rows follow the order of the stored array.
						JSONArray arrMascotas = new JSONArray(shared.getString("datosMascotas", "[]"));
						arrMascotas.getJSONObject(position).put("Imagen", imagen[0]);
						// commit writes before returning; this step already runs off the UI
						// thread.
						shared.edit().putString("datosMascotas", arrMascotas.toString()).commit();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onAsyncTaskProgressUpdate(MVAsyncTask task) {
			}

			@Override
			public void onAsyncTaskPostExecute(MVAsyncTask task) {
				// The same test again, now on the UI thread: only a returned file name updates the
				// row, and a refused or failed upload leaves the old picture with no message.
				if (!imagen[0].equals("0") && !imagen[0].equals("")) {
					item.setImagen(imagen[0]);
					notifyDataSetChanged();
				}
			}
		});
		task.execute();
	}
}
