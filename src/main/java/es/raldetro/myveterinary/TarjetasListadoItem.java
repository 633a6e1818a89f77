/*
 * Holds one card from the list reply: its idpostales number and the image name that is appended to
 * TARJETAS_IMAGEN_URL for display.
 */
package es.raldetro.myveterinary;

public class TarjetasListadoItem {
	
	private int idpostales;
	private String Imagen;

	public TarjetasListadoItem(int idpostales, String Imagen){
		this.idpostales = idpostales;
		this.Imagen = Imagen;
	}

	public int getIdpostales() {
		return idpostales;
	}

	public void setIdpostales(int idpostales) {
		this.idpostales = idpostales;
	}

	public String getImagen() {
		return Imagen;
	}

	public void setImagen(String Imagen) {
		this.Imagen = Imagen;
	}

}
