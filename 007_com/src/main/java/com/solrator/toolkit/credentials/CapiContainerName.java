/*
 * Parses a key container name string into one of several forms and compares names by form and by
 * key fields. getContainerName picks a parser by the first character: '4' gives the V2 form, '1'
 * or '2' the V1 form, and anything else the colon-separated form. Any exception during parsing
 * yields an UnknownContainerName, which compares by the whole string. Names of different forms
 * never match each other.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.util.ByteArray;

import java.util.StringTokenizer;

/**
 * Instances of this class encapsulate Microsoft WinCrypt Store container names.  Container name
 * instances can be compared to determine whether or not they represent the same container.
 *
 *
 */
public abstract class CapiContainerName {
    /**
     * Each subclass matches only instances of its own class and compares its parsed fields.
     */
    abstract boolean matches(CapiContainerName other);

    /**
     * Parses other with the same rules first, so '4|1|2|3|<32 hex>' matches another V2 name with
     * the same last part even when the middle numbers differ.
     */
    boolean matches(String other)
    {
        return this.matches(getContainerName(other));
    }

    public static CapiContainerName getContainerName(String containerName)
    {
        try
        {
            Object obj = null;
            Object name;
            // Only one parser is tried: '45|...' starts with '4', fails the V2 token check and
            // falls to the unknown form rather than to another parser. An empty string fails
            // charAt and also ends as unknown.
            if(containerName.charAt(0) == '4')
                name = new V2ContainerId(containerName);
            else
            if(containerName.charAt(0) == '1' || containerName.charAt(0) == '2')
                name = new V1ContainerId(containerName);
            else
                name = new Entelligence6ContainerId(containerName);
                return ((CapiContainerName) (name));
        }
        catch(Exception exception)
        {
            return new UnknownContainerName(containerName);
        }
        
    }

    CapiContainerName()
    {
    }

    private static class ContainerNameException extends Exception {
        /**
         * A single shared instance, thrown only as a signal that the catch in getContainerName
         * turns into the unknown form.
         */
        static final ContainerNameException INSTANCE = new ContainerNameException();
    }

    private static final class V2ContainerId extends CapiContainerName {
        private String containerId;

        boolean matches(CapiContainerName other)
        {
            if(other instanceof V2ContainerId)
            {
                V2ContainerId otherId = (V2ContainerId)other;
                return this.containerId.equals(otherId.containerId);
            } else
            {
                return false;
            }
        }

        V2ContainerId(String containerName)
            throws ContainerNameException
        {
            // Delimiters are returned as tokens, so '4|a|b|c|id' counts nine: five values and four
            // bars. An empty field such as '4||b|c|id' gives eight tokens and is rejected.
            StringTokenizer stringtokenizer = new StringTokenizer(containerName, "|", true);
            if(stringtokenizer.countTokens() != 9)
                throw ContainerNameException.INSTANCE;
            if(!stringtokenizer.nextToken().equals("4"))
                throw ContainerNameException.INSTANCE;
            stringtokenizer.nextToken();
            // The three middle fields must parse as base-10 integers, and only the third is also
            // checked for being non-negative; none of them is kept.
            int i = Integer.parseInt(stringtokenizer.nextToken(), 10);
            stringtokenizer.nextToken();
            i = Integer.parseInt(stringtokenizer.nextToken(), 10);
            stringtokenizer.nextToken();
            String s = stringtokenizer.nextToken();
            i = Integer.parseInt(s, 10);
            if(s.length() == 0 || i < 0)
                throw ContainerNameException.INSTANCE;
            stringtokenizer.nextToken();
            this.containerId = stringtokenizer.nextToken();
            // The id must be exactly 32 characters and parse as hex; the parsed bytes are
            // discarded.
            if(this.containerId.length() != 32)
                throw ContainerNameException.INSTANCE;
            try
            {
                (new ByteArray()).fromHexString(this.containerId);
            }
            catch(NumberFormatException numberformatexception)
            {
                throw ContainerNameException.INSTANCE;
            }
        }
    }

    private static final class V1ContainerId extends CapiContainerName {
        private String hexId;
        private String version;

        boolean matches(CapiContainerName other)
        {
            if(other instanceof V1ContainerId)
            {
                V1ContainerId otherId = (V1ContainerId)other;
                // The version compares ignoring case and the id exactly, so ids that differ only
                // in hex letter case do not match.
                return this.version.equalsIgnoreCase(otherId.version) && this.hexId.equals(otherId.hexId);
            } else
            {
                return false;
            }
        }

        V1ContainerId(String containerName)
            throws ContainerNameException
        {
            // Seven tokens: version, a second field, an index and the id, with three bars between
            // them.
            StringTokenizer stringtokenizer = new StringTokenizer(containerName, "|", true);
            if(stringtokenizer.countTokens() != 7)
                throw ContainerNameException.INSTANCE;
            this.version = stringtokenizer.nextToken();
            if(!this.version.equals("1") && !this.version.equals("2"))
                throw ContainerNameException.INSTANCE;
            stringtokenizer.nextToken();
            String s = stringtokenizer.nextToken();
            // The second field must be exactly '20' or '80'; like the index, it is checked but not
            // kept.
            if(!s.equals("20") && !s.equals("80"))
                throw ContainerNameException.INSTANCE;
            stringtokenizer.nextToken();
            String indexToken = stringtokenizer.nextToken();
            int i = Integer.parseInt(indexToken, 10);
            if(indexToken.length() == 0 || i < 0)
                throw ContainerNameException.INSTANCE;
            stringtokenizer.nextToken();
            this.hexId = stringtokenizer.nextToken();
            // Unlike the V2 form, the id here may be shorter than 32 characters but not longer.
            if(this.hexId.length() > 32)
                throw ContainerNameException.INSTANCE;
            try
            {
                (new ByteArray()).fromHexString(this.hexId);
            }
            catch(NumberFormatException numberformatexception)
            {
                throw ContainerNameException.INSTANCE;
            }
        }
    }

    private static final class Entelligence6ContainerId extends CapiContainerName {
        private String suffix;
        private String name;
        private String prefix;

        boolean matches(CapiContainerName other)
        {
            if(other instanceof Entelligence6ContainerId)
            {
                Entelligence6ContainerId otherId = (Entelligence6ContainerId)other;
                // The suffix is parsed but not compared; the prefix compares ignoring case and the
                // name exactly.
                return this.prefix.equalsIgnoreCase(otherId.prefix) && this.name.equals(otherId.name);
            } else
            {
                return false;
            }
        }

        Entelligence6ContainerId(String containerName)
            throws ContainerNameException
        {
            // Five tokens mean prefix, colon, name, colon and suffix. An empty part leaves a colon
            // in a value slot: '::a:b' gives prefix ':' and is rejected.
            StringTokenizer stringtokenizer = new StringTokenizer(containerName, ":", true);
            if(stringtokenizer.countTokens() != 5)
                throw ContainerNameException.INSTANCE;
            this.prefix = stringtokenizer.nextToken();
            stringtokenizer.nextToken();
            this.name = stringtokenizer.nextToken();
            stringtokenizer.nextToken();
            this.suffix = stringtokenizer.nextToken();
            if(this.prefix.equals(":") || this.name.equals(":") || this.suffix.equals(":"))
                throw ContainerNameException.INSTANCE;
            else
                return;
        }
    }

    private static final class UnknownContainerName extends CapiContainerName {
        private String containerString;

        boolean matches(CapiContainerName other)
        {
            if(other instanceof UnknownContainerName)
                return this.containerString.equals(((UnknownContainerName)other).containerString);
            else
                return false;
        }

        UnknownContainerName(String containerString)
        {
            // Kept as given; matching is plain string equality.
            this.containerString = containerString;
        }
    }


}
