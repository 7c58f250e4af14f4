/*
 * Category list reply, each entry an id and a name.
 */
package pe.cyvorio.rindeboleta.api;

import java.util.List;

public class CategoriaResponse {
    public boolean success;
    public String message;
    public List<CategoriaData> data;

    public static class CategoriaData {
        public int id;
        public String nombre;

        /**
         * Returns only nombre, so any code that renders an entry as text shows its name.
         */
        @Override
        public String toString() {
            return nombre;
        }
    }
}
