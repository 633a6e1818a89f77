/*
 * Feeds a list of TarjetasListadoItem into a grid whose cells show only the card image, loaded
 * with Picasso from TARJETAS_IMAGEN_URL plus the item's image name. Rows are recycled: a row is
 * inflated only when convertView is null, and its ImageView is cached in a ViewHolder kept as the
 * row's tag.
 */
package es.raldetro.myveterinary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import es.raldetro.config.Config;

import java.util.ArrayList;

class TarjetasListadoAdapter extends BaseAdapter {

	private Context mContext;
	private int position;
	private ArrayList<TarjetasListadoItem> mItems = new ArrayList<TarjetasListadoItem>();	
	static class ViewHolder {
		ImageView Imagen;
	}	
	ViewHolder viewHolder; 

	/**
	 * Keeps the caller's list reference, and getCount and getView read it directly.
	 */
	public TarjetasListadoAdapter(Context mContext, ArrayList<TarjetasListadoItem> mItems) {
		this.mContext = mContext;
		this.mItems = mItems;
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
		// The row position serves as the item id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		this.position = position;

		View rowView = convertView;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) 
					mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.tarjetaslistado_item, null);
			viewHolder = new ViewHolder();
			viewHolder.Imagen = (ImageView) rowView.findViewById(R.id.imagenTarjetas);
			rowView.setTag(viewHolder);
		} else {
			// A reused row already carries the ViewHolder set when it was inflated, so
			// findViewById runs once per row view.
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
        String imagen = Config.TARJETAS_IMAGEN_URL + mItems.get(position).getImagen();   
        Picasso.with(mContext)
        .load(imagen)
        .into(viewHolder.Imagen);

		return rowView;
	}

}
