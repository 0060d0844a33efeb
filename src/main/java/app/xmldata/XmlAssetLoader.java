/*
 * Base for readers of an XML file packaged in the app's assets. openAssetStream opens the asset
 * path through the context's AssetManager, and parseDocument passes that stream to a default DOM
 * parser. Every parser setup, parse or I/O failure is logged and rethrown as a RuntimeException,
 * so callers handle no checked exceptions. Subclasses such as XmlConfigReader then walk the
 * returned Document.
 */
package app.xmldata;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * アセット配下の xml を読み込む親クラス
 */
public abstract class XmlAssetLoader
{
    public final String assetPath;

    public final Context context;

    public XmlAssetLoader(Context context, String assetPath)
    {
        this.context = context;
        this.assetPath = assetPath;
    }

    /**
     * Builds a new DocumentBuilder on each call, so the asset is reread and reparsed every time;
     * try-with-resources closes the stream even when parse throws.
     */
    public Document parseDocument()
    {
        String LOG_TAG = "";
        Document document = null;
        try
        {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();

            try (InputStream inputStream = this.openAssetStream()) {
                document = documentBuilder.parse(inputStream);
            }
        }
        catch (ParserConfigurationException e)
        {
            Log.e(LOG_TAG, e.getMessage());
            throw new RuntimeException(e);
        }
        catch (SAXException e)
        {
            Log.e(LOG_TAG, e.getMessage());
            throw new RuntimeException(e);
        }
        catch (IOException e)
        {
            Log.e(LOG_TAG, e.getMessage());
            throw new RuntimeException(e);
        }

        return document;
    }

    /**
     * Returns an open stream that the caller must close; a missing asset shows up as a
     * RuntimeException wrapping the IOException, not as null.
     */
    public InputStream openAssetStream()
    {
        final String LOG_TAG = "";
        InputStream inputStream = null;

        Resources resources = context.getResources();
        AssetManager assetManager = resources.getAssets();

        try
        {
            inputStream = assetManager.open(this.assetPath);
        }
        catch (IOException e1)
        {
            Log.e(LOG_TAG, e1.getMessage());
            throw new RuntimeException(e1);
        }

        return inputStream;
    }

    public enum Language
    {
        en, ja
    }
}
