/*
 * Builds the asset path levels/level<N>.xml, opens it through the AssetManager and deserializes it
 * into a Level with Simple XML. Any failure reaches the caller as a LevelLoadingException.
 */
package com.bravalia.robomaze;

import android.content.res.AssetManager;

import com.bravalia.robomaze.exceptions.LevelLoadingException;
import com.bravalia.robomaze.model.Level;

import java.io.File;
import java.io.InputStream;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class LevelLoader {
    public static Level loadLevel(Integer levelNum, AssetManager am) throws LevelLoadingException {
        Serializer serializer = new Persister();
        StringBuilder filePath = new StringBuilder();
        filePath.append("levels").append(File.separator);
        // Level 3 gives levels/level3.xml on Android, and a null levelNum gives levelnull.xml.
        filePath.append("level").append(levelNum).append(".xml");
        try (InputStream is = am.open(filePath.toString())) {
            return serializer.read(Level.class, is);
        } catch (Throwable e) {
            // Throwable is caught, so missing assets, parse errors and Errors are all wrapped. The
            // stream is already closed when this runs.
            throw new LevelLoadingException(e);
        }

    }
}
