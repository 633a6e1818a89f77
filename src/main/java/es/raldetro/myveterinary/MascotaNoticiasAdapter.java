/*
 * Feeds a list of news items into a ListView, one row per item in the list passed to the
 * constructor. getView inflates a row only when no recycled view is given, keeps its child views
 * in a ViewHolder stored as the view's tag, and on each call fills the id, title, HTML-rendered
 * text and image. Title and body use two Museo fonts from assets. The image loads through Picasso
 * from Config.MASCOTA_NOTICIAS_IMAGEN_URL plus the item's image name, with ic_subirfoto shown
 * until it arrives.
 */
package es.raldetro.myveterinary;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoTools;

import es.raldetro.config.Config;

import java.util.ArrayList;

class MascotaNoticiasAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * The constructor replaces this with the caller's list by reference, so later changes to that
	 * list show after notifyDataSetChanged.
	 */
	private ArrayList<MascotaNoticiasItem> mItems = new ArrayList<MascotaNoticiasItem>();
	/**
	 * Used only to reach an activity when clearing Picasso's cache.
	 */
	private MascotaNoticiasFragment fragment;
	Typeface typeface;
	Typeface typeface_300;

	public MascotaNoticiasAdapter(Context mContext, ArrayList<MascotaNoticiasItem> mItems, MascotaNoticiasFragment fragment) {
		this.mContext = mContext;
		this.mItems = mItems;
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
		// The row id is just the position.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Both fonts are read from assets on every call, recycled rows included, though only newly
		// inflated rows apply them.
		typeface = Typeface.createFromAsset(mContext.getAssets(),"Museo100-Regular.otf");
		typeface_300 = Typeface.createFromAsset(mContext.getAssets(),"Museo300-Regular.otf");

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater)mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with a null parent, so the ListView supplies the row's layout parameters.
			convertView = inflater.inflate(R.layout.mascotanoticias_item, null);

			viewHolder = new ViewHolder();
			viewHolder.idnoticias = (TextView) convertView.findViewById(R.id.idnoticias);
			viewHolder.Titulo = (TextView) convertView.findViewById(R.id.Titulo);
			viewHolder.Texto = (TextView) convertView.findViewById(R.id.Texto);
			viewHolder.Imagen = (ImageView) convertView.findViewById(R.id.Imagen);

			viewHolder.Titulo.setTypeface(typeface_300);
			viewHolder.Texto.setTypeface(typeface);

			// The holder in the tag lets recycled rows skip the findViewById lookups.
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		String titulo = mItems.get(position).getTitulo();
		// The body is parsed as HTML, so markup in the text shows styled rather than as tags.
		Spanned texto = Html.fromHtml( mItems.get(position).getTexto() );
		String imagen = Config.MASCOTA_NOTICIAS_IMAGEN_URL + mItems.get(position).getImagen();
		int idnoticias = mItems.get(position).getIdnoticias();

		// The cache is then cleared through the fragment's activity, so the fragment must be
		// attached whenever rows are drawn; Picasso.with rejects a null context.
		Picasso.with(mContext).load( imagen ).placeholder( R.drawable.ic_subirfoto ).into( viewHolder.Imagen );

		//Limpiar cache Picasso
		PicassoTools.clearCache(Picasso.with(fragment.getActivity()));

		viewHolder.Titulo.setText(titulo);
		viewHolder.Texto.setText(texto);
		viewHolder.idnoticias.setText( String.valueOf( idnoticias ) );

		return convertView;
	}

	/**
	 * One holder field is shared by every call and reassigned each time, so it only refers to the
	 * row of the current getView call.
	 */
	ViewHolder viewHolder;

	/**
	 * Child views of one row, cached in the row's tag.
	 */
	static class ViewHolder {
		TextView idnoticias;
		TextView Titulo;
		TextView Texto;
		ImageView Imagen;
		int pos;
	}
}
