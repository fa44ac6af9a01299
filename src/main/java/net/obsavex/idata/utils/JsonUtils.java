/*
 * Converts a Jackson tree node to a plain Java value with one shared ObjectMapper: scalars become
 * text, arrays a List, objects a Map, and any other node yields null.
 */
package net.obsavex.idata.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;

public class JsonUtils
{
    private static final ObjectMapper mapper = new ObjectMapper();
    
    public static Object toPOJO(JsonNode node)
    {
        Object value = null;
        if (node.isValueNode()){
            // Numbers and booleans come back as strings too.
            value = node.asText();
        } else if (node.isArray()){
            value = mapper.convertValue(node, List.class);
        } else if (node.isObject()){
            value = mapper.convertValue(node, Map.class);
        }
        return value;
    }
}
