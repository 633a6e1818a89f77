/*
 * Holds one row's date string and text, read by the list adapter; toString joins them as "Fecha -
 * Texto".
 */
package es.raldetro.myveterinary;

public class MascotaCitasRecordatoriosItem {
private String Fecha;
private String Texto;

public MascotaCitasRecordatoriosItem(String Fecha, String Texto) {	
	this.Fecha = Fecha;
	this.Texto = Texto;            
}

public String getFecha() {
    return Fecha;
}

public void setFecha(String Fecha) {
    this.Fecha = Fecha;
}

public String getTexto() {
    return Texto;
}

public void setTexto(String Texto) {
    this.Texto = Texto;
}

@Override
public String toString() {
    return this.Fecha + " - " + this.Texto;
}
}
