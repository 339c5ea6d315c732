/*
 * Looks up the record's field types with the token, then prints each remaining name=value
 * argument, passing values of classification-list fields through the resolver and printing all
 * others unchanged.
 */
package org.example;

import java.util.Map;

/**
 * Example caller of the library. Arguments: record id, token, then field=value pairs; prints each
 * field with its value, classification GUIDs resolved to paths.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        Map<String, String> fieldTypes = ClassificationResolver.getRecordFieldTypes(args[0], args[1]);
        for (int i = 2; i < args.length; i++) {
            // Limit 2 splits at the first '=' only, so "a=b=c" gives name a and value b=c.
            String[] pair = args[i].split("=", 2);
            String value = ClassificationResolver.isClassificationListField(pair[0], fieldTypes)
                    ? ClassificationResolver.resolveClassificationValues(pair[1], args[1])
                    : pair[1];
            System.out.println(pair[0] + " = " + value);
        }
    }
}
