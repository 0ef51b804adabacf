/*
 * Persists SharedPreferences edits through apply() when the runtime has it, and falls back to
 * commit() otherwise. The apply() method is looked up once by reflection when the class loads and
 * is cached in a static field, so each applyOrCommit call only checks that field before invoking
 * it.
 */
package com.pelverix.body;

import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;

/**
 * Saves editor changes with apply() when available, otherwise with commit().
 */
public class EditorCompat
{
        private static Method applyMethod = null;
        private static Method getStringSetMethod;
        private static Method putStringSetMethod;

        static {
            try { applyMethod = SharedPreferences.Editor.class.getMethod("apply"); }
            catch (NoSuchMethodException unused) {
                // fall back
                applyMethod = null;
            }

            // Both lookups share one try, so if either method is absent, both fields end up null.
            try {
                getStringSetMethod = SharedPreferences.class.getMethod("getStringSet", String.class, Set.class);
                putStringSetMethod = SharedPreferences.Editor.class.getMethod("putStringSet", String.class, Set.class);
            } catch (NoSuchMethodException e) {
                getStringSetMethod = null;
                putStringSetMethod = null;
                //fall back
            }

        } 

        public static void applyOrCommit(SharedPreferences.Editor editor)
        {
            if (applyMethod != null) {
                try {
                    applyMethod.invoke(editor);

                    return;
                }
                catch (IllegalAccessException unused) {
                }
                catch (InvocationTargetException unused) {
                }
            }

            // Reached when apply() was not found or its reflective call threw; commit() writes
            // synchronously.
            editor.commit();
        }

}
