/*
 * Declares storage operations for Documento: bulk insert, reads of all or pending rows, one update
 * and four clear methods.
 */
package pe.cyvorio.rindeboleta.db;

import java.util.List;

public interface DocumentoDao {

    void insertAll(List<Documento> documentos);

    List<Documento> getAll();

    List<Documento> getPendientes();

    void update(Documento documento);

    void clearAll();

    void clearPendientes();

    void clearDocumentosGestion();

    void clearBoletas();
}
