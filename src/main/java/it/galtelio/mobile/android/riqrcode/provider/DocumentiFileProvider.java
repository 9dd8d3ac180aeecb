package it.galtelio.mobile.android.riqrcode.provider;

import androidx.core.content.FileProvider;

/**
 * Classe utilizzata per fornire l'accesso temporaneo ad un file locale tramite 
 * l'utilizzo di una URI che referenzia un oggetto di tipo {@link ContentProvider}
 */
public class DocumentiFileProvider extends FileProvider {
}
