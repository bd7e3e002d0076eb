/*
 * Holds a directed segment between two Tuple2 points. Equality and hashing compare start with
 * start and end with end, so A→B and B→A are different keys, and reverse builds the opposite key
 * for lookups.
 */
package com.velbeno.plugin.magicemoji.filter.morph.cg;

public class Edge {
    public Tuple2 start;
    public Tuple2 end;


    public Edge(Tuple2 start, Tuple2 end){
        this.start = start;
        this.end = end;
    }

    /**
     * Returns a new edge and leaves this one unchanged.
     */
    public Edge reverse(){
        return new Edge(end, start);
    }


    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((end == null) ? 0 : end.hashCode());
        result = prime * result + ((start == null) ? 0 : start.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Edge other = (Edge) obj;
        if (end == null) {
            if (other.end != null)
                return false;
        } else if (!end.equals(other.end))
            return false;
        if (start == null) {
            if (other.start != null)
                return false;
        } else if (!start.equals(other.start))
            return false;
        return true;
    }


    @Override
    public String toString() {
        return "Edge [start=" + start + ", end=" + end + "]";
    }
}
