/*
 * Profile reply with the user's name, email, DNI, company, position, phone and area, all as
 * strings.
 */
package pe.cyvorio.rindeboleta.api;

public class ProfileResponse {
    public boolean success;
    public String message;
    public ProfileData data;

    public static class ProfileData {
        public String name;
        public String email;
        public String dni;
        public String company_name;
        public String cargo;
        public String celular;
        public String area;
    }
}
