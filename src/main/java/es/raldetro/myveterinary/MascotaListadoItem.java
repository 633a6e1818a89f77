/*
 * Holds one row of the pet list: image name, name, last-visit text, animal code and badge count,
 * each with a getter and setter, plus an nrtxt value set only by the constructor and read by
 * getNrTxt.
 */
package es.raldetro.myveterinary;

public class MascotaListadoItem {
	private String Imagen;
	private String Nombre;
	private String UltimaVisita;
	private int CodigoAnimal;
	private int Badges;
	private String nrtxt;
	
	public MascotaListadoItem(String i, String n, String u, int ca, int b, String nr) {
		Imagen = i;
		Nombre = n;
		UltimaVisita = u;
		CodigoAnimal = ca;
		Badges = b;
		nrtxt = nr;
	}
	
	public String getImagen() {
		return Imagen;
	}
	
	public void setImagen(String nombreImagen) {
		Imagen = nombreImagen;
	}

	public String getNombre() {
		return Nombre;
	}
	
	public void setNombre(String nombre) {
		Nombre = nombre;
	}

	public String getUltimaVisita() {
		return UltimaVisita;
	}
	
	public void setUltimaVisita(String ultimaVisita) {
		UltimaVisita = ultimaVisita;
	}

	public int getCodigoAnimal() {
		return CodigoAnimal;
	}
	
	public void setCodigoAnimal(int codigoAnimal) {
		CodigoAnimal = codigoAnimal;
	}

	public int getBadges() {
		return Badges;
	}
	
	public void setBadges(int badges) {
		Badges = badges;
	}

	public String getNrTxt() {
		return nrtxt;
	}
	
	/**
	 * Gives the name and the last-visit text on two lines; a null field prints as the word null.
	 */
	@Override
	public String toString() {
		return Nombre+"\n"+UltimaVisita;
	}
}
