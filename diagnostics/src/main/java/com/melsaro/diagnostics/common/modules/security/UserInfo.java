/*
 * Holds one user record: name, crypted password, privilege string and role string. It is built
 * either from a stored "crypted[,privileges and roles]" value or from a plain password, and it
 * checks entered passwords against the hash. Roles are bracketed tokens such as "[admin]", and
 * anything else between commas is a privilege. parsePrivilegesAndRoles builds the two comma-joined
 * strings, and getRoles splits the role string back into bracketed entries. isValidPassword picks
 * SHA-2 or Unix crypt by the stored hash's prefix and caches the plain text after a match.
 */
package com.melsaro.diagnostics.common.modules.security;

import com.melsaro.diagnostics.common.util.HTPasswordEncryptor;
import com.melsaro.diagnostics.common.util.SHA2PasswordEncryptor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jetty.util.security.UnixCrypt;

public class UserInfo
{
    private String username;
    private String cryptedPassword;
    private String privileges;
    private String roles;
    /**
     * When non-null, isValidPassword compares against this text and skips hashing; set by the
     * password constructors and after a successful check.
     */
    private String uncryptedPasswordCache; // caches the uncrypted password once verified to avoid multiple crypts

    public UserInfo( String username )
    {
        this.username = username;
        this.cryptedPassword = "";
        this.privileges = "";
        this.roles = "";
    }

    // info is the crypted password, optionally followed by a comma and the privileges and roles
    public UserInfo( String username, String info )
    {
        this.username = username;

        // Splits at the first comma only: "abc,view,[r1]" gives crypted password "abc", and
        // "view,[r1]" goes to parsePrivilegesAndRoles.
        int idx = info.indexOf(',');
        if ( -1 == idx )
        {
            this.cryptedPassword = info;
            this.privileges = "";
            this.roles = "";
        }
        else
        {
            this.cryptedPassword = info.substring( 0, idx );
            parsePrivilegesAndRoles( info.substring( idx+1 ) );
        }
    }

    public UserInfo( String username, String password,
                     String privilegesAndRoles )
    {
        this.username = username;
        // Hashed with HTPasswordEncryptor; the plain text is cached, so later checks on this
        // object compare text.
        this.cryptedPassword = HTPasswordEncryptor.getCryptPassword(password);
        this.uncryptedPasswordCache = password;
        parsePrivilegesAndRoles( privilegesAndRoles );
    }

    public UserInfo( String username, String password,
                     String privileges, String roles )
    {
        this.username = username;
        this.cryptedPassword = HTPasswordEncryptor.getCryptPassword(password);
        this.uncryptedPasswordCache = password;
        // Stored as given, without parsing; getRoles only finds roles written in brackets, so an
        // unbracketed role string yields an empty array.
        this.privileges = privileges;
        this.roles = roles;
    }

    /**
     * Example: "view,execute,[admin],[ops]" gives privileges "view,execute" and roles
     * "[admin],[ops]"; commas outside brackets are separators, and brackets stay part of each
     * role.
     */
    private void parsePrivilegesAndRoles( String privilegesAndRoles )
    {
        char c, r;
        int pos = 0;

        String tempRoles = "";
        String tempPrivileges = "";

        boolean wasTempRolesEmpty = true;
        boolean wasTempPrivilegesEmpty = true;

        while ( pos < privilegesAndRoles.length() )
        {
            c = privilegesAndRoles.charAt( pos );

            if ( c == '[' )
            {
                if ( !wasTempRolesEmpty )
                {
                    tempRoles = tempRoles + ",";
                }
                else
                {
                    wasTempRolesEmpty = false;
                }

                // Copies from '[' through ']' inclusive; without a closing ']' it copies to the
                // end of the input.
                do
                {
                    r = privilegesAndRoles.charAt( pos );
                    tempRoles = tempRoles + r;
                    pos++;
                }
                while ( r != ']' && pos < privilegesAndRoles.length() );

                // Skips the one character after ']', on the assumption that it is the separating
                // comma.
                pos++;  // to move off the comma
                continue;
            }
            else if ( c == ',' ) //ignores any commas not enclosed in brackets
            {
                pos++; // to move off the comma
                continue;
            }

            if ( !wasTempPrivilegesEmpty )
            {
                tempPrivileges = tempPrivileges + ",";
            }
            else
            {
                wasTempPrivilegesEmpty = false;
            }

            // Copies a privilege up to the next comma or the end; the comma itself is left for the
            // outer loop to skip.
            do
            {
                r = privilegesAndRoles.charAt( pos );
                if ( r == ',' ) break;

                tempPrivileges = tempPrivileges + r;
                pos++;
            }
            while ( pos < privilegesAndRoles.length() );
        }

        this.privileges = tempPrivileges;
        this.roles = tempRoles;
    }


    public void setUsername( String username )
    {
        this.username = username;
    }

    public String getUsername()
    {
        return this.username;
    }

    public String getPrivileges()
    {
        return this.privileges;
    }

    /**
     * Collects each '['...']' run, brackets included, and ignores text outside brackets:
     * "[admin],[ops]" gives {"[admin]","[ops]"}.
     */
    public String[] getRoles()
    {
        char c;
        List<String> roleList;

        if ( this.roles.equals( "" ) )
        {
            return new String[0];
        }

        roleList = new ArrayList<String>();

        for ( int pos = 0; pos < this.roles.length(); pos++ )
        {
            c = this.roles.charAt( pos );

            if ( c == '[' )
            {
                StringBuffer s = new StringBuffer();
                do
                {
                    c = this.roles.charAt( pos );
                    s.append( c );
                    //this is for ending and beginning catch
                    if( c == ']' )
                    {
                       // Together with the for loop's own increment, this skips the comma after
                       // ']'.
                       pos++;//moves past comma separation
                    }
                    else
                    {
                        pos++;
                        // An unclosed bracket stops at the end of the string, and the partial
                        // entry is still added.
                        if(pos >= this.roles.length() ) break;//goes past roles.length
                    }


                }
                while ( c != ']' );

                roleList.add( s.toString() );
            }
        }

        return roleList.toArray( new String[roleList.size()] );
    }

    public String getRoleString()
    {
        return this.roles;
    }

    public String getCryptedPassword()
    {
        return this.cryptedPassword;
    }

    public boolean isValidPassword( String password )
    {
        String cryptedEnteredPassword;

        if(password == null)
           return false;

        // After a cached match, later checks are a plain string comparison.
        if (this.uncryptedPasswordCache != null) {
            return this.uncryptedPasswordCache.equals(password);
        }
        
        // A SHA-2 hash is recomputed with the salt taken from the stored value; otherwise
        // UnixCrypt takes its salt from the stored hash itself.
        if (this.cryptedPassword.startsWith(SHA2PasswordEncryptor.prefix)){
        	cryptedEnteredPassword = SHA2PasswordEncryptor.getCryptPassword(password, SHA2PasswordEncryptor.getSaltFromCryptPassword(this.cryptedPassword));
        }else{
        	cryptedEnteredPassword = UnixCrypt.crypt(password, this.cryptedPassword);
        }

        if ( this.cryptedPassword.equals(cryptedEnteredPassword) ) {
            // Caches the plain text, so later calls skip hashing.
            this.uncryptedPasswordCache = password;
            return true;
        }
        else {
            return false;
        }
    }

    public String toString()
    {
        // Includes the name, privileges and roles, but not the password or its hash.
        StringBuffer s = new StringBuffer();

        s.append( "Username=" ).append( this.username );
        s.append( ":Privileges=" + this.privileges );
        s.append( ":Roles=" + this.roles );

        return s.toString();
    }

}
