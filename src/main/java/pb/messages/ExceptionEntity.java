/*
 * Empty JAXB-mapped type named exceptionEntity, with no fields.
 */
package pb.messages;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "exceptionEntity")
public class ExceptionEntity {

}
