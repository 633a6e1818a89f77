/*
 * Plain holder for one list row: image, title, text, a numeric id and an extra text field that can
 * only be set through the constructor. MascotaNoticiasFragment fills it from each JSON entry with
 * id 0 and a null extra text.
 */
package es.raldetro.myveterinary;

public class MascotaNoticiasItem {
	private String Imagen;
	private String Titulo;
	private String Texto;
	private int idnoticias;
    private String nrtxt;

    public MascotaNoticiasItem(String Imagen, String Titulo, String Texto, int idnoticias, String nrtxt) {
        this.Imagen = Imagen;
		this.Titulo = Titulo;
		this.Texto = Texto;
		this.idnoticias = idnoticias;
        this.nrtxt = nrtxt;
	}

	public String getTitulo() {
		return Titulo;
	}

	public void setTitulo(String Titulo) {
		this.Titulo = Titulo;
	}

	public String getTexto() {
		return Texto;
	}

	public void setTexto(String Texto) {
		this.Texto = Texto;
	}

	public int getIdnoticias() {
		return idnoticias;
	}

	public void setIdnoticias(int idnoticias) {
		this.idnoticias = idnoticias;
	}
	
	public String getImagen() {
		return Imagen;
	}

	public void setImagen(String Imagen) {
		this.Imagen = Imagen;
	}

    public String getNrTxt() {
        return nrtxt;
    }

	/**
	 * Title and text on two lines, with no image or id.
	 */
	@Override
	public String toString() {
		return this.getTitulo() + "\n" + this.getTexto();
	}

}
