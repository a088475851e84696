package com.melsaro.diagnostics.common.modules.license;

import com.melsaro.diagnostics.common.util.resource.IResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManager;
import com.melsaro.diagnostics.common.util.resource.ResourceManagerKey;

import de.schlichtherle.license.LicenseContent;

import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.security.auth.x500.X500Principal;

/**
 * The abstract base class for license implementations.
 */
public abstract class License extends LicenseContent
{

    /**
     * The possible value for number of licensed nodes that indicates that the number
     * of nodes is not enforced. Note that this is the same as <code>Integer.MIN_VALUE</code>.
     */
    public static final int NOT_ENFORCED = 0x80000000;
    
    /**
     * Constant used in the constructor property map for the company name.
     */
    public static final String COMPANY = "company"; //$NON-NLS-1$
    
    /**
     * Constant used in the constructor property map for the user name.
     */
    public static final String CONTACT = "contact"; //$NON-NLS-1$
    
    /**
     * Creates an empty license; its fields are set through the setters.
     */
    public License()
    {
        
    }
    
    /**
     * Constructor.
     * 
     * @param currentTime The current time when the license is being created, used for license issue date.
     * @param properties Additional properties for the license; must include the Strings
     * with keys COMPANY and CONTACT mapped to the company name and user name, respectively (both are
     * used to set the license holder values).
     */
    protected License(Date currentTime, Map<String, Object> properties)
    {
        // properties must be non-null. Either entry may be absent, because createHolderPrincipal
        // skips null names. A value that is present must be a String, or the cast throws
        // ClassCastException.
        String company = (String)properties.get(COMPANY);
        String contact = (String)properties.get(CONTACT);
        
        setHolder(createHolderPrincipal(company, contact));
        setIssuer(createIssuerPrincipal());
        setIssued(currentTime);
        // These calls run overridable methods from the constructor, before any subclass fields are
        // initialized. Overrides of getSubjectContent, getInfoContent and getExtraContent must
        // therefore not depend on subclass instance state.
        setSubject(getSubjectContent());
        setInfo(getInfoContent());
        setExtra(getExtraContent());
        // The license is issued for one consumer of type "Any". It is valid from currentTime, and
        // notAfter is null, so no end date is set.
        setConsumerAmount(1);
        setConsumerType("Any"); //$NON-NLS-1$
        setNotBefore(currentTime);
        setNotAfter(null);

    }
    
    /**
     * Get the subject content.  The subject field will include the license type for end-user display of license type.
     * 
     * @return The subject description for this type of license.
     */
    protected abstract String getSubjectContent();
    
    /**
     * Get the info content.  As with other license fields, info will be displayed to the end-user).
     * 
     * @return The description of licensed product.
     */
    protected abstract String getInfoContent();
  
    /**
     * Get the extra content field of the license.  Implementing this method is optional.
     * 
     * @return The extra content field.
     */
    protected synchronized Object getExtraContent()
    {
        // do nothing by default
        return(null);
    }

    /**
     * These overrides only delegate to LicenseContent. Marking them synchronized makes reads and
     * writes through them lock this license.
     */
    public synchronized X500Principal getHolder()
    {
        return(super.getHolder());
    }

    public synchronized void setHolder(X500Principal holder)
    {
        super.setHolder(holder);
    }

    public X500Principal getIssuer()
    {
        return(super.getIssuer());
    }

    public synchronized void setIssuer(X500Principal issuer)
    {
        super.setIssuer(issuer);
    }

    public synchronized String getSubject()
    {
        return(super.getSubject());
    }

    public synchronized void setSubject(String subject)
    {
        super.setSubject(subject);
    }

    public synchronized Date getIssued()
    {
        return(super.getIssued());
    }

    public synchronized void setIssued(Date issued)
    {
        super.setIssued(issued);
    }

    public synchronized Date getNotBefore()
    {
        return(super.getNotBefore());
    }

    public synchronized void setNotBefore(Date notBefore)
    {
        super.setNotBefore(notBefore);
    }

    public synchronized Date getNotAfter()
    {
        return(super.getNotAfter());
    }

    public synchronized void setNotAfter(Date notAfter)
    {
        super.setNotAfter(notAfter);
    }
    
    public synchronized String getConsumerType()
    {
        return(super.getConsumerType());
    }
    
    public synchronized void setConsumerType(String consumerType)
    {
        super.setConsumerType(consumerType);
    }
    
    public synchronized int getConsumerAmount()
    {
        return(super.getConsumerAmount());
    }
    
    public synchronized void setConsumerAmount(int consumerAmount)
    {
        super.setConsumerAmount(consumerAmount);
    }

    public synchronized String getInfo()
    {
        return(super.getInfo());
    }

    public synchronized void setInfo(String info)
    {
        super.setInfo(info);
    }

    public synchronized Object getExtra()
    {
        return(super.getExtra());
    }

    public synchronized void setExtra(Object extra)
    {
        super.setExtra(extra);
    }

    /**
     * Get a string representing the registration details for this license.  That is,
     * something like: "<product description> <license type> registered to <contact> at <company>".
     * 
     * @param languages The saved language preferences to use for the locale, or <code>null</code>.
     * @return The registration details, guaranteed non-null.
     */
    public synchronized String getRegistrationText(String languages)
    {
        // Info and subject are appended as-is, so a null value appears as the text "null".
        StringBuffer buffer = new StringBuffer();
        // A new resource manager is looked up on every call so that the caller's language
        // preferences apply. The shared one is not used here.
        IResourceManager resourceManager = ResourceManager.getResourceManager(ResourceManagerKey.class, languages);
        
        buffer.append(this.getInfo());
        buffer.append(" "); //$NON-NLS-1$
        buffer.append(this.getSubject());
        
        {
            // add the licensee info
            String licensee = this.getLicenseeText(resourceManager);

            // The "registered to" phrase is added only when a holder exists. Otherwise the text is
            // just the info and subject.
            if (null != licensee)
            {
                buffer.append(" "); //$NON-NLS-1$
                buffer.append(resourceManager.getString("license.registered_to")); //$NON-NLS-1$
                buffer.append(" "); //$NON-NLS-1$
                buffer.append(licensee);
            }
        }
        
        return(buffer.toString());
    }
    
    /**
     * Get a string representaiton of the licensee--either the <contact> at <company>, or the <contact>,
     * or the <company>, or null. 
     * @param locale The locale to be used to create the localized strings.
     * @return The string representation, which may be <code>null</code>.
     */
    public synchronized String getLicenseeText(Locale locale)
    {
        // This overload differs from the one below only in taking a Locale and building the
        // resource manager from it.
        IResourceManager resourceManager = ResourceManager.getResourceManager(ResourceManagerKey.class, locale);
        
        return(this.getLicenseeText(resourceManager));
    }
    
    /**
     * Get a string representaiton of the licensee--either the <contact> at <company>, or the <contact>,
     * or the <company>, or null. 
     * @param resourceManager The resource manager used to create localized strings.
     * @return The string representation, which may be <code>null</code>.
     */
    private String getLicenseeText(IResourceManager resourceManager)
    {
        // The result is null only when there is no holder. Contact alone gives the contact,
        // company alone gives the company, and both give the contact, the localized "at" word,
        // then the company.
        String licenseeText = null;
        
        if (null != this.getHolder())
        {
            Properties properties = X500Util.parsePrincipal(this.getHolder());
            
            if (null != properties)
            {
                StringBuffer buffer = new StringBuffer();
                
                // CN holds the contact and O holds the company, matching how createHolderPrincipal
                // writes them. The values come back already unescaped.
                String contact = properties.getProperty(X500Util.COMMON_NAME);
                String company = properties.getProperty(X500Util.ORGANIZATION_NAME);
                
                if (null != contact)
                {
                    buffer.append(contact);
                }
                
                if (null != company)
                {
                    if (buffer.length() > 0)
                    {
                        buffer.append(" "); //$NON-NLS-1$
                        buffer.append(resourceManager.getString("license.at")); //$NON-NLS-1$
                        buffer.append(" "); //$NON-NLS-1$
                    }
                    
                    buffer.append(company);
                }
                
                licenseeText = buffer.toString();
            }
        }
        
        return(licenseeText);
    }
    
    
    // Private implementation details:
    
    
    /**
     * Create the holder principal from the given company and contact names.
     * 
     * @param company The company name, or <code>null</code>.
     * @param contact The contact name, or <code>null</code>.
     * @return The principal.
     */
    private final synchronized X500Principal createHolderPrincipal(String company, String contact)
    {
        // This builds "CN=<contact>, O=<company>", leaving out any part whose name is null.
        // Escaping keeps a name containing a comma as one attribute, so company "A, B" becomes
        // "O=A\, B".
        StringBuffer buffer = new StringBuffer();
        
        if (null != contact)
        {
            buffer.append(X500Util.COMMON_NAME);
            buffer.append("="); //$NON-NLS-1$
            buffer.append(X500Util.escapeStr(contact));
        }

        if (null != company)
        {
            if (buffer.length() > 0)
            {
                buffer.append(", "); //$NON-NLS-1$
            }
            
            buffer.append(X500Util.ORGANIZATION_NAME);
            buffer.append("="); //$NON-NLS-1$
            buffer.append(X500Util.escapeStr(company));
        }
        
        return(new X500Principal(buffer.toString()));
    }
    
    
    /**
     * Get the issuer principal.
     * 
     * @return The principal, represents the hard-coded Diagnostics information.
     */
    private final synchronized X500Principal createIssuerPrincipal()
    {
        // The issuer is always the fixed X500Util.DIAGNOSTICS_PRINCIPAL name, whatever the holder
        // is.
        return(new X500Principal(X500Util.DIAGNOSTICS_PRINCIPAL));
    }
    
}
