/*
 * Holds one location's alias, name and address for a list row; getListData fills it from a cached
 * JSON entry.
 */
package es.raldetro.myveterinary;

public class SedesListadoItem {
    private String Alias;
    private String Nombre;
    private String Direccion;

    public SedesListadoItem(final String Alias, final String Nombre, final String Direccion) {
        this.Alias 		= Alias;
        this.Nombre 		= Nombre;
        this.Direccion		= Direccion;
    }

    public String getAlias() {
        return Alias;
    }

    public void setAlias(String Alias) {
        this.Alias = Alias;
    }

    public String getNombre() {
        return Nombre;
    }
    
    public void setNombre(String Nombre) {
        this.Nombre = Nombre;
    }

    public String getDireccion() {
        return Direccion;
    }

    public void setDireccion(String Direccion) {
        this.Direccion = Direccion;
    }

    @Override
    public String toString() {
        // Joins the alias and address with a dash, for example "Centro - Calle Mayor 1"; the name
        // is left out.
        return Alias+" - "+Direccion;
    }
}
