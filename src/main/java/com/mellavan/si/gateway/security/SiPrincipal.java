/*
 * Serializable holder for the login form fields; Lombok generates accessors and a constructor
 * taking username, certDN, signName, loginType and redirect in that order.
 */
package com.mellavan.si.gateway.security;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class SiPrincipal implements Serializable {
    private static final long serialVersionUID = -1L;
    private String username;
    private String certDN;
    private String signName;
    private String loginType;
    private String redirect;
}
