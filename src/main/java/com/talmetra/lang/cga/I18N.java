/*
 * Message keys for the plugin's texts, each looked up by its constant name in a resource bundle
 * loaded once when the enum initializes. value() returns the bundle text, and value(args) formats
 * it with MessageFormat. When the bundle failed to load or lacks the key, both fall back to
 * I18Ncaf.flagText of the name, and any args are dropped.
 */
package com.talmetra.lang.cga;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import org.corebounce.caf.I18Ncaf;

public enum I18N {
    NAME_CAN_NOT_BE_EMPTY, newText_IS_NOT_A_VALID_CGA_NAME, newText_CONFLICTS_WITH_A_KEYWORD,

    newText_CONFLICTS_WITH_A_BUILTIN_FUNCTION, newText_CONFLICTS_WITH_AN_ALREADY_DEFINED_RULE,

    newText_CONFLICTS_WITH_AN_ALREADY_DEFINED_FUNCTION, FUNCTIONS, BUILTINS, OPERATIONS,

    CREATING_AppName_APP_NAME_PROJECT_, CREATING_DIRECTORIES, REPLACE_PROJECT_project_getName, A_NEWER_VERSION_prjVersion_OF_project_getName_WAS_DETECTED_NIT_MAY_BE_INCOMPATIBLE_WITH_YOUR_AppName_APP_NAME_Version_VERSION_NWOULD_YOU_LIKE_TO_DOWNGRADE,

    FOLDER, FILE, NOT_A_VALID_PATH, STYLES, SPLIT, ASSET, GEOMETRY,

    PREFERENCES_, OPEN_SEARCH_PREFERENCE_PAGE,

    NAME, PATH, SORT_BY, label_SHOWING_itemCount_OF_matchCount_MATCHES, label_SHOWING_itemCount_OF_fileCount_FILES,

    FOUND_count_count_1_OCCURENCE_OCCURENCES_OF_node, _OCCURENCE, _OCCURENCES,

    FOUND_UNUSED_DECLARATIONS, SCANNINGE_DEPENDENCIES_, REPLACING_node_WITH_newText, DELETING_node, ADDING_newText,

    FILE_ALREADY_EXISTS,

    SEARCHING_REFERENCES_OF, SEARCHING_DECLARATIONS_OF, SEARCHING_UNUSED_DECLARATIONS;

    /**
     * Loaded once at class initialization; it is null after a load failure.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = getBundle();

    /**
     * Prefixes the standard bundle name with /OSGI-INF/l10n/, so a German default locale looks for
     * /OSGI-INF/l10n/I18N_de before falling back along the usual locale chain. Any failure prints
     * the stack trace and yields null instead of stopping enum initialization.
     */
    static ResourceBundle getBundle() {
        try {
            return ResourceBundle.getBundle("I18N", Locale.getDefault(), new ResourceBundle.Control() {
                @Override
                public String toBundleName(final String baseName, final Locale locale) {
                    final String name = super.toBundleName(baseName, locale);
                    return "/OSGI-INF/l10n/" + name;
                }
            });
        } catch (final Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    public String value() {
        return RESOURCE_BUNDLE != null && RESOURCE_BUNDLE.containsKey(toString()) ? RESOURCE_BUNDLE.getString(toString())
                : I18Ncaf.flagText(toString());
    }

    /**
     * MessageFormat treats single quotes and braces in the bundle text as syntax, so literal
     * quotes there must be doubled.
     */
    public String value(final Object... args) {
        return RESOURCE_BUNDLE != null && RESOURCE_BUNDLE.containsKey(toString())
                ? MessageFormat.format(RESOURCE_BUNDLE.getString(toString()), args)
                : I18Ncaf.flagText(toString());
    }

}
