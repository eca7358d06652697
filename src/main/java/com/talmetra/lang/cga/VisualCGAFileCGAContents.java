/*
 * Parses a JSON text into a pair of a timestamp and a text body, falling back to one shared error
 * instance when parsing fails. Callers get either the parsed object or that fallback instead of an
 * IOException.
 */
package com.talmetra.lang.cga;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * Extra JSON properties are skipped, so only the two required ones matter.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VisualCGAFileCGAContents {
    private static final transient ObjectMapper objectMapper = new ObjectMapper();
    public static final transient String INVALID_CONTENT = "import vcga:\"ERROR\"";
    /**
     * The fallback has the largest possible timestamp and the INVALID_CONTENT body.
     */
    private static final transient VisualCGAFileCGAContents invalidContent = new VisualCGAFileCGAContents(Long.MAX_VALUE,INVALID_CONTENT);

    protected long cgaTs;
    protected String cga;
    public long getCgaTs(){return cgaTs;}
    public String getCga(){return cga;}

    /**
     * If either property is absent, Jackson rejects the input, and get then returns the fallback.
     */
    @JsonCreator
    public VisualCGAFileCGAContents(@JsonProperty(value = "cgaTs", required =  true) long cgaTs,
                                    @JsonProperty(value = "cga", required = true) String cga ){
        this.cgaTs = cgaTs;
        this.cga = cga;
    }

    public static VisualCGAFileCGAContents get(String json){
        VisualCGAFileCGAContents cgaContents;
        try{
            cgaContents = objectMapper.readValue(json,VisualCGAFileCGAContents.class);
        }catch (IOException e){
            // Each IOException, including one for a missing property, yields this same shared
            // instance.
            cgaContents = invalidContent;
        }
        return cgaContents;
    }
}
