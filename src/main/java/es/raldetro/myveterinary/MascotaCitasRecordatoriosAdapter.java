/*
 * Binds a list of date and text items to rows of the mascotacitasrecordatorios_item layout,
 * drawing the date and the text in two different asset fonts. When the type string is "citas",
 * getView also turns each date from "dd/MM/yyyy - HH:mm" into "yyyy-MM-dd HH:mm" with
 * getFechaReal, parses it and compares it with the current minute. It then picks one row
 * background for appointments already past and another for the rest. The list is kept by
 * reference, so getCount and getView read the caller's list.
 */
package es.raldetro.myveterinary;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

class MascotaCitasRecordatoriosAdapter extends BaseAdapter {
	/**
	 * Compared with "citas" in getView, and any other value skips the date colouring; it must not
	 * be null, since equals is called on it.
	 */
	private String mTipo;
	Typeface typeface;
	Typeface typeface_300;
	/**
	 * Holds a row's two TextViews and is stored as the row view's tag, so recycled rows skip
	 * looking them up again.
	 */
	static class ViewHolder {
		int pos;
		TextView Fecha;
		TextView Texto;
	}
	
	private Context mContext;
	private ArrayList<MascotaCitasRecordatoriosItem> mItems = new ArrayList<MascotaCitasRecordatoriosItem>();
	/**
	 * Both fields are overwritten on every getView call, so they only describe the row currently
	 * being bound.
	 */
	ViewHolder viewHolder;
	LinearLayout fila;
	public MascotaCitasRecordatoriosAdapter(Context context, ArrayList<MascotaCitasRecordatoriosItem> items, String tipo) {
		mContext = context;
		mItems = items;
		mTipo = tipo;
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
		// The row's position doubles as its ID.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {


		// Fonts are loaded and views are looked up only when a new row is inflated; a recycled row
		// keeps the fonts already set on its TextViews and gets its holder back from the tag.
		if (convertView == null) {
			typeface = Typeface.createFromAsset(mContext.getAssets(), "Museo100-Regular.otf");
			typeface_300 = Typeface.createFromAsset(mContext.getAssets(),"Museo300-Regular.otf");
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.mascotacitasrecordatorios_item, null);
			viewHolder = new ViewHolder();
			viewHolder.Fecha = (TextView) convertView.findViewById(R.id.Fecha);
			viewHolder.Texto = (TextView) convertView.findViewById(R.id.Texto);			
			fila = (LinearLayout) convertView.findViewById(R.id.fila);
			viewHolder.Fecha.setTypeface(typeface);
			viewHolder.Texto.setTypeface(typeface_300);			
			convertView.setTag(viewHolder);

		} else {
			viewHolder = (ViewHolder) convertView.getTag();
			// fila is not kept in the holder, so it is looked up again on every recycled row.
			fila = (LinearLayout) convertView.findViewById(R.id.fila);

		}

		String sFecha = mItems.get(position).getFecha();
		String sTexto = mItems.get(position).getTexto();
		
		viewHolder.Fecha.setText(sFecha);
		viewHolder.Texto.setText(sTexto);
		if (mTipo.equals("citas")){			
			
			SimpleDateFormat dateFormatFechaCita = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			SimpleDateFormat dateFormatJustNow =  new SimpleDateFormat("yyyy-MM-dd HH:mm");
			Date dateJustNow;
			Date dateFechaCita;
			
			try {
				// Formatting and then parsing the current time drops its seconds, so it compares
				// at the same minute precision as the appointment.
				dateJustNow = dateFormatJustNow.parse(dateFormatJustNow.format(new Date()));				
				dateFechaCita = dateFormatFechaCita.parse(getFechaReal(sFecha));
				
				// after is strict, so an appointment in the current minute still gets the upcoming
				// background: now at 10:30 against an appointment at 10:30 on the same day is
				// equal, not after.
				if (dateJustNow.after(dateFechaCita)){
					fila.setBackgroundColor(0xFFC8C8C8);
				}
				else fila.setBackgroundColor(0xFFF2F2F2);
	        
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		
		return convertView;
	}	
	// Converts "dd/MM/yyyy - HH:mm" into "yyyy-MM-dd HH:mm"
	private String getFechaReal(String dato){
		// Whitespace is removed first, so "DD/MM/YYYY - hh:mm" becomes "DD/MM/YYYY-hh:mm", where
		// index 0 of the '-' split is the date and index 1 is the time.
		String fecha = dato.replaceAll("\\s","");
		
		String hora = fecha.split("\\-")[1];
		
		String aux = fecha.split("\\-")[0];
		
		String ano = aux.split("\\/")[2];
		String mes = aux.split("\\/")[1];
		String dia = aux.split("\\/")[0];
		
		// The date parts are rejoined year first, so "DD/MM/YYYY-hh:mm" yields "YYYY-MM-DD hh:mm".
		return ano + "-" + mes + "-" + dia + " " + hora;
		
	}
}
