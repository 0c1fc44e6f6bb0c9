// Stand-in for the Redmine REST client library (at.medevit.redmine.rest), written from its callers.
@XmlAccessorType(XmlAccessType.FIELD)
package at.medevit.redmine.rest.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
